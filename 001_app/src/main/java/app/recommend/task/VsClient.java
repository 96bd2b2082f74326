/*
 * Sends this screen's recommend events to the server side of the channel as typed Messages
 * payloads, and acts on three message types from it. Every send method except sendNoTrigger drops
 * its message while the module is inactive. sendNoTrigger keeps the latest message and sends it on
 * the next activation, right after the okPlay flag. Action-play messages reach RecommendController
 * only when they name this screen. Display messages go to every InteractiveCallback, and
 * export-device messages go to listeners through the process-wide ListenerHub.
 */
package app.recommend.task;

import app.core.Logger2;
import app.core.ObserverList;
import app.interaction.InteractiveCallback;
import app.interaction.InteractiveTaskManager;
import app.interactive.InteractiveTask;
import app.rensavel.ChannelManager;
import app.recommend.RecommendController;
import app.recommend4.DeviceBase;

import com.dorsazo.player.base.app.ScreenManager;

import java.util.Iterator;

public class VsClient extends ChannelManager.ServerModule {
    private RecommendController player;
    /**
     * The value reported in TYPE_OK_PLAY on each activation.
     */
    private boolean okPlay;
    private boolean hasPendingTrigger;
    /**
     * Only the latest NoTrigger is kept. A second call while inactive replaces the first.
     */
    private Messages.MsgNoTrigger pendingTrigger;

    public VsClient(RecommendController player) {
        this.player = player;
    }

    @Override
    protected void onActiveChanged(boolean isActive) {
        if (isActive) {
            // OK_PLAY is sent first and any held NoTrigger after it, so the server receives the
            // ready flag before the missed trigger.
            sendToServer(Messages.TYPE_OK_PLAY, new Messages.MsgOkPlay(okPlay));
            if (hasPendingTrigger) {
                if (null != pendingTrigger) {
                    sendToServer(Messages.TYPE_NO_TRIGGER, pendingTrigger);
                    hasPendingTrigger = false;
                    pendingTrigger = null;
                }
            }
        }
    }

    @Override
    protected boolean handleServerMsg(int type, Object object) {
        switch (type) {
            case Messages.TYPE_CHG_ACTION_PLAY: {
                Logger2.infoFormat("recommend", "%s~ Vs Client come do play ",VsClient.class.getSimpleName());
                Messages.MsgActionPlay data = (Messages.MsgActionPlay) object;
                long screenId = data.screenId;
                InteractiveTask.NewActionData action = data.action;
                // Contents play only when the message carries this screen's id and at least one
                // content. Messages for other screens are still reported as handled.
                if (screenId == ScreenManager.getInstance().getScreenId() && action != null && action.contents != null && !action.contents.isEmpty()) {
                    for (InteractiveTask.Content content : action.contents) {
                        // Each content is passed to RecommendController.handleContentEntry in list
                        // order.
                        player.handleContentEntry(content);
                    }
                }
                return true;
            }
            case Messages.TYPE_DISPLAY2CLIENT:
                Logger2.infoFormat("recommend", "%s~ Vs Client come do display ",VsClient.class.getSimpleName());
                Iterator<InteractiveCallback> iterator = InteractiveTaskManager.getInstance().getCallbacks().iterator();
                while (iterator.hasNext()) {
                    InteractiveCallback next = iterator.next();
                    next.onDisplay();
                }
                return true;
            case Messages.TYPE_EXPORT_DEVICE:
                Messages.MsgExportDevice exportDevice = (Messages.MsgExportDevice) object;
                // deviceType becomes the event name and labelValue the value given to each
                // EventListener.
                ListenerHub.getInstance().dispatch(exportDevice.deviceType, exportDevice.labelValue);
                Logger2.infoFormat("recommend", "%s~ Vs Client export device ",VsClient.class.getSimpleName());
                return true;

        }
        // Types without a case here return false.
        return false;
    }

    public void sendClickEvent(String gid) {
        if (!isActive()) return;
        // The gid is sent as labelValue, together with this device's screen id.
        sendToServer(Messages.TYPE_CLICK_EVENT, new Messages.MsgClickEvent(gid, ScreenManager.getInstance().getScreenId()));
    }

    public void sendExportDevice(String gid, String deviceType) {
        if (!isActive()) return;
        // The arguments are reordered, because MsgExportDevice takes deviceType first and the gid
        // second.
        sendToServer(Messages.TYPE_EXPORT_DEVICE, new Messages.MsgExportDevice(deviceType, gid, ScreenManager.getInstance().getScreenId()));
    }

    public void sendImCome(long screenId, String cmd, String params) {
        if (!isActive()) return;
        sendToServer(Messages.TYPE_IM_COME, new Messages.MsgImCome(screenId, cmd, params));
    }

    public void sendNoTrigger(long screenId) {
        if (!isActive()) {
            hasPendingTrigger = true;
            pendingTrigger = new Messages.MsgNoTrigger(screenId);
        } else {
            sendToServer(Messages.TYPE_NO_TRIGGER, new Messages.MsgNoTrigger(screenId));
        }

    }

    public void sendPlayState(String uuid, long screenTaskId, int start, long screenId) {
        if (!isActive()) return;
        // uuid becomes state and start becomes type, and the constructor takes screenId before
        // type.
        sendToServer(Messages.TYPE_PLAY_STATE, new Messages.MsgPlayState(uuid, screenTaskId, screenId, start));
    }

    public void sendTriggerAdmission(String value, String AdmissionType) {
        if (!isActive()) return;
        // value and AdmissionType are reordered to fit the constructor's (screenId, deviceType,
        // value).
        sendToServer(Messages.TYPE_REPLY_ADMISSION, new Messages.MsgTriggerAdmission(ScreenManager.getInstance().getScreenId(), AdmissionType, value));
    }

    /**
     * A single, eagerly created registry of DeviceBase.EventListener objects. VsClient feeds
     * export-device events into it.
     */
    public static class ListenerHub {

        private static final ListenerHub instance = new ListenerHub();

        private ObserverList observers = new ObserverList();

        private ListenerHub() {

        }

        public static ListenerHub getInstance() {
            return instance;
        }

        public void addListener(DeviceBase.EventListener el) {
            observers.add(el);
        }

        public void removeListener(DeviceBase.EventListener el) {
            observers.remove(el);
        }

        /**
         * Calls onEvent on each registered listener, in the order the ObserverList iterates.
         */
        public void dispatch(String event, Object value) {
            Iterator<DeviceBase.EventListener> iterator = observers.iterator();
            while (iterator.hasNext()) {
                DeviceBase.EventListener next = iterator.next();
                next.onEvent(event, value);
            }
        }
    }
}
