/*
 * Wraps the FaceDataCenter singleton for recommend use. start and stop add and remove the listener
 * given at construction. controlIdentify and controlSampling switch the center's active flag, but
 * only while its play state is 3.
 */
package app.recommend4;

import app.core.Logger2;
import app.recommend.FaceDataCenter;

public class FaceDevice extends DeviceBase {
    private FaceDataCenter service;
    private boolean sampling;
    private final FaceDataCenter.FaceDataListener listener;

    public FaceDevice(FaceDataCenter.FaceDataListener listener) {
        // Rejecting null here means start and stop never hand a null listener to the data center.
        if (listener == null) {
            throw new RuntimeException("FaceDeviceImpl Listener is null");
        }
        this.listener = listener;
        service = FaceDataCenter.getInstance();
    }


    public void controlIdentify(boolean on) {
        // In any play state other than 3 the request is logged and ignored.
        if (service.getPlayState() != 3) {
            Logger2.debugFormat("recommend", "%s~controlIdentify service no connect ", "FaceIdentifyDevice");
            return;
        }
        if (on) {
            service.setActive(true);
        } else {
            service.setActive(false);
        }
    }

    public void controlSampling(boolean on) {
        if (service.getPlayState() != 3) {
            Logger2.debugFormat("recommend", "%s~controlSampling service no connect ", "FaceIdentifyDevice");
            return;
        }
        // sampling holds the last accepted sampling request, and repeats are skipped.
        // controlIdentify does not update it, so after controlSampling(true) and
        // controlIdentify(false), a further controlSampling(true) is skipped even though the
        // center is inactive.
        if (on == sampling) {
            Logger2.debugFormat("recommend", "%s~controlSampling same state ", "FaceIdentifyDevice");
            return;
        }
        sampling = on;
        if (on) {
            service.setActive(true);
        } else {
            service.setActive(false);
        }
    }

    public void start() {
        service.addListener(listener);
    }

    public void stop() {
        service.removeListener(listener);
    }
}
