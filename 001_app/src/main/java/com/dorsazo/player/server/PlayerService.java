/*
 * Exposes player operations to other processes through the IpcInvoker of its IpcService base.
 * onCreate registers eight handlers under ids -1 to -8, all run on the main executor. Each is
 * reached through a static wrapper that casts generic EventArgs slots into typed arguments, and
 * each answers with postResult or postError on its IpcClosure. Clients that enable the cache
 * listener are called back with method id 1 for section changes and id 2 for screen info changes.
 * A non-loop play started here reports its end with id 3, and a lost client's listener is removed
 * by posting the update with false.
 */
package com.dorsazo.player.server;

import android.util.Log;
import app.channel.EventNameMapper;
import app.channel.IpcEventHandler;

import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Zone;

import app.data.PlayerScreenInfo;

import app.dalsanix.DalsaNixScheduler;
import app.dalsanix.OldPlayerManager;

import ipc.aidl.PlayTaskManager;

import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.task.ReceiveEvent;
import app.task.ReceiveEventArgs;
import app.download.TaskFactory;


import android.content.pm.PackageManager;
import android.text.TextUtils;

import ashy.earl.common.task.TaskExecutor;
import ashy.earl.ipc.IpcClosure;
import ashy.earl.ipc.IpcInvoker;
import ashy.earl.ipc.IpcService;
import ashy.earl.task.closure.Closure1;

import app.core.Logger2;
import app.core.StringUtils;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.data.IpcScreenInfo;
import com.dorsazo.player.data.IpcSection;
import com.dorsazo.player.data.IpcSectionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class PlayerService extends IpcService {
	private static final String TAG = "showpad";
	private static final String SP_TAG = "PlayerService";

	/**
	 * In every wrapper arg1 holds the IpcClosure, or the PeerCallback for the listener update; the
	 * later slots carry the call's own arguments, and boxed Integer and Boolean values are unboxed
	 * through EventUtils.
	 */
	private static final AsyncMethod GET_SCREEN_INFO_METHOD =
	new AsyncMethod(PlayerService.class, "ipcGetScreenInfo") {
		@Override
		public Object invoke(Object owner, EventArgs evt) {
			return invokeGetScreenInfo((PlayerService) owner, (DataEventArgs) evt);
		}
		public Void invokeGetScreenInfo(PlayerService self, DataEventArgs evt) {
			self.handleGetScreenInfo((IpcClosure) evt.arg1);
			return null;
		}
	};

	private static final AsyncCallback GET_CACHE_INFO_METHOD =
	new AsyncCallback(PlayerService.class, "ipcGetCacheInfo") {
		@Override
		public Object invoke(Object owner, EventArgs evt) {
			return invokeGetCacheInfo((PlayerService) owner, (ErrorArgs) evt);
		}
		public Void invokeGetCacheInfo(PlayerService self, ErrorArgs evt) {
			self.handleGetCacheInfo((IpcClosure) evt.arg1, (String[]) evt.arg2);
			return null;
		}
	};

	private static final AsyncMethod GET_CURRENT_PLAY_INFO_METHOD =
	new AsyncMethod(PlayerService.class, "ipcGetCurrentPlayInfo") {
		@Override
		public Object invoke(Object owner, EventArgs evt) {
			return invokeGetCurrentPlayInfo((PlayerService) owner, (DataEventArgs) evt);
		}
		public Void invokeGetCurrentPlayInfo(PlayerService self, DataEventArgs evt) {
			self.handleGetCurrentPlayInfo((IpcClosure) evt.arg1);
			return null;
		}
	};

	private static final AsyncMethod GET_NEXT_PLAY_INFO_METHOD =
	new AsyncMethod(PlayerService.class, "ipcGetNextPlayInfo") {
		@Override
		public Object invoke(Object owner, EventArgs evt) {
			return invokeGetNextPlayInfo((PlayerService) owner, (DataEventArgs) evt);
		}
		public Void invokeGetNextPlayInfo(PlayerService self, DataEventArgs evt) {
			self.handleGetNextPlayInfo((IpcClosure) evt.arg1);
			return null;
		}
	};

	private static final AsyncCallback GET_TORRALIX_INFO_METHOD =
	new AsyncCallback(PlayerService.class, "ipcGetTorralixInfo") {
		@Override
		public Object invoke(Object owner, EventArgs evt) {
			return invokeGetTorralixInfo((PlayerService) owner, (ErrorArgs) evt);
		}
		public Void invokeGetTorralixInfo(PlayerService self, ErrorArgs evt) {
			self.handleGetTorralix((IpcClosure) evt.arg1, EventUtils.toInt((Integer) evt.arg2));
			return null;
		}
	};

	private static final AsyncCallback SET_LAUNCHER_SECTIONS_METHOD =
	new AsyncCallback(PlayerService.class, "ipcSetLauncherSections") {
		@Override
		public Object invoke(Object owner, EventArgs evt) {
			return invokeSetLauncherSections((PlayerService) owner, (ErrorArgs) evt);
		}
		public Void invokeSetLauncherSections(PlayerService self, ErrorArgs evt) {
			self.handleSetLauncherSections((IpcClosure) evt.arg1, (List) evt.arg2);
			return null;
		}
	};

	private static final AsyncCallback SET_SHOWPAD_CACHE_LISTENER_METHOD =
	new AsyncCallback(PlayerService.class, "ipcSetShowpadCacheListener") {
		@Override
		public Object invoke(Object owner, EventArgs evt) {
			return invokeSetShowpadCacheListener((PlayerService) owner, (ErrorArgs) evt);
		}
		public Void invokeSetShowpadCacheListener(PlayerService self, ErrorArgs evt) {
			self.handleSetShowpadCacheListener((IpcClosure) evt.arg1, EventUtils.toBoolean((Boolean) evt.arg2));
			return null;
		}
	};

	/**
	 * Not registered with the invoker; onClientLost binds it into a task with arg1 as the lost
	 * callback, arg2 its uid and arg3 false.
	 */
	private static final ReceiveEvent UPDATE_CACHE_LISTENER_METHOD =
	new ReceiveEvent(PlayerService.class, "ipcUpdateCacheListener") {
		@Override
		public Object invoke(Object owner, EventArgs evt) {
			return invokeUpdateCacheListener((PlayerService) owner, (ReceiveEventArgs) evt);
		}
		public Void invokeUpdateCacheListener(PlayerService self, ReceiveEventArgs evt) {
			self.updateCacheListener((IpcInvoker.PeerCallback)evt.arg1,
					EventUtils.toInt((Integer) evt.arg2), EventUtils.toBoolean((Boolean) evt.arg3));
			return null;
		}
	};

	/**
	 * Registered as id -4; arg2 is the section state to look up, and arg3 is the play mode
	 * switched on in handleStartPlay.
	 */
	private static final ReceiveEvent START_PLAY_METHOD =
	new ReceiveEvent(PlayerService.class, "ipcStartPlay") {
		@Override
		public Object invoke(Object owner, EventArgs evt) {
			return invokeStartPlay((PlayerService) owner, (ReceiveEventArgs) evt);
		}
		public Void invokeStartPlay(PlayerService self, ReceiveEventArgs evt) {
			self.handleStartPlay((IpcClosure)evt.arg1, (IpcSectionState)evt.arg2,
					EventUtils.toInt((Integer) evt.arg3));
			return null;
		}
	};


	/**
	 * PeerCallback objects of clients that enabled the cache listener; because it is a set,
	 * enabling twice keeps one entry. Every member receives screen info changes.
	 */
	private final HashSet cacheListeners = new HashSet();
	private OldPlayerManager playController;
	private PackageManager packageManager;
	private TaskExecutor taskRunner;
    /**
     * currentClosure and currentSectionState are set together in handleStartPlay and cleared
     * together in onPlayEnded, so both are null or both are set; onPlayEnded relies on this when
     * it uses currentClosure after checking only the state.
     */
    private IpcClosure currentClosure;
    private IpcSectionState currentSectionState;

    /**
     * Passed to playSection only for non-loop plays started by handleStartPlay.
     */
    private DalsaNixScheduler.PlayCallback playListener = new DalsaNixScheduler.PlayCallback() {
        @Override
        public void onPlayStarted() {

        }

        @Override
        public void onPlayEnded(int sequence) {
            // The manager's own finish callback runs first; then the pending caller, if any, gets
            // method id 3 with the section state it asked to play.
            playController.getFinishCallback().onPlayEnded(sequence);
            if (currentSectionState != null) {
                getInvoker().invokeIpcMethod(currentClosure.getCallbackImpl(),
                        3, new Closure1<Object>(currentSectionState), null);
                // Cleared after reporting, so a second end event sends nothing.
                currentSectionState = null;
                currentClosure = null;
            }
        }

        @Override
        public void onPlayStopped() {

        }
    };

    /**
     * Posted to taskRunner instead of called directly, so cacheListeners is only changed on the
     * same executor as the IPC handlers that also change it.
     */
    @Override
    protected void onClientLost(IpcInvoker.PeerCallback callbackToken, int callerUid) {
        // Auto unregist cache listener binded to the callbackToken
        taskRunner.postTask(TaskFactory
            .bind(UPDATE_CACHE_LISTENER_METHOD, this, callbackToken, callerUid, Boolean.FALSE)
            .toTask());
    }

	@Override
	public void onCreate() {
	    super.onCreate();

	    packageManager = getPackageManager();

        // showpad must run in main process
        if (AppContext.getProcessType() != 1) {
            throw new RuntimeException("PlayerService must run in main process, current is:" +
                    AppContext.getCurrentProcess() + ", please check your manifests file!");
        }

        playController = OldPlayerManager.getInstance();
        // Screen changes reach cache listeners through this listener, which this class adds once
        // and never removes.
        ScreenManager.getInstance().addScreenInfoListener(new ScreenManager.ScreenInfoListener() {
            @Override
            public void onScreenInfoChanged(PlayerScreenInfo screenInfo) {
                notifyScreenInfoChanged(screenInfo);
            }
        });

        // init task runner: the handlers call OldPlayerManager and ScreenManager, which (with
        // CacheManager2) run on the main thread.
        taskRunner = AppContext.getMainExecutor();
        IpcClosure.addMethodNameImpl(new EventNameMapper());
		// Each registration passes taskRunner, so it must be assigned above; the negative ids are
		// how remote calls select a handler.
		IpcInvoker invoker = getInvoker();
		invoker.registerMethod(-1, GET_SCREEN_INFO_METHOD,
				this, taskRunner);
		invoker.registerMethod(-2, SET_LAUNCHER_SECTIONS_METHOD,
				this, taskRunner);
		invoker.registerMethod(-3, SET_SHOWPAD_CACHE_LISTENER_METHOD,
				this, taskRunner);
		invoker.registerMethod(-4, START_PLAY_METHOD,
				this, taskRunner);
        invoker.registerMethod(-5, GET_CURRENT_PLAY_INFO_METHOD,
                this, taskRunner);
        invoker.registerMethod(-6, GET_NEXT_PLAY_INFO_METHOD,
                this, taskRunner);
        invoker.registerMethod(-7, GET_CACHE_INFO_METHOD,
                this, taskRunner);
        invoker.registerMethod(-8, GET_TORRALIX_INFO_METHOD,
                this, taskRunner);
	}

    private void handleGetScreenInfo(IpcClosure call) {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debugFormat(TAG, "%s~ ipcGetScreenInfo by %d%s", SP_TAG, call.callerUid,
                    Arrays.toString(packageManager.getPackagesForUid(call.callerUid)));
        }
        // ScreenManager may return null before the screen is set up; toIpcScreenInfo then yields
        // default fields instead of an error.
        IpcScreenInfo si = toIpcScreenInfo(ScreenManager.getInstance().getScreenInfo());
        call.postResult(si);
    }

    private void handleSetLauncherSections(IpcClosure call, List sections) {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debugFormat(TAG, "%s~ ipcSetLauncherSections by %d%s, sections:%s",
                    SP_TAG, call.callerUid,
                    Arrays.toString(packageManager.getPackagesForUid(call.callerUid)),
                    describeSections(sections));
        }

        // A null list is answered with TRUE without changing the manager's sections.
        if (sections != null) {
            // Sections are converted into a separate list and handed over only after all of them
            // pass, so one bad entry rejects the whole call. For [valid A, B with duration 0], the
            // manager keeps its previous sections and the caller gets an IllegalArgumentException
            // naming B.
            ArrayList playSections = new ArrayList(sections.size());
            for (Object s : sections) {
                IpcSection is = (IpcSection) s;
                if (!isValidSection(is)) {
                    call.postError(new IllegalArgumentException("section param error:" + is));
                    return;
                }
                playSections.add(toPlaySection(is));
            }
            // Stored per caller uid; handleStartPlay modes 1 and 3 read sections back by the same
            // uid through getCachedSections.
            playController.updateSections(call.callerUid, playSections);
        }
        call.postResult(Boolean.TRUE);
    }

	private void handleSetShowpadCacheListener(IpcClosure call, boolean set) {
	    if (Logger2.isLoggable(TAG, Log.DEBUG)) {
	        Logger2.debugFormat(TAG, "%s~ ipcSetShowpadCacheListener by %d%s, set:%b",
	                SP_TAG, call.callerUid,
	                Arrays.toString(packageManager.getPackagesForUid(call.callerUid)), set);
        }
        // The result is posted before the listener is updated, so the caller sees success before
        // registration happens later in the same task.
        call.postResult(Boolean.TRUE);
		// The closure's own callback is what gets stored and notified later.
		updateCacheListener(call.getCallbackImpl(), call.callerUid, set);
	}

	private void handleStartPlay(IpcClosure call, IpcSectionState state, int playType) {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debugFormat(TAG, "%s~ ipcStartPlay by %d%s, section:%s, type:%s",
                    SP_TAG, call.callerUid,
                    Arrays.toString(packageManager.getPackagesForUid(call.callerUid)), state,
                    IpcEventHandler.describeMode(playType));
        }

        // Set only for mode 3; it selects looping and suppresses the end report.
        boolean loopPlay = false;
	    PlayerScreenInfo screenInfo = ScreenManager.getInstance().getScreenInfo();
	    // The three checks stop at the first failure, so a screen that is neither bound nor
	    // started reports only "screen not bind!".
	    if (screenInfo == null) {
	        call.postError(new IllegalStateException("screen not init!"));
	        return;
        }
	    if (!screenInfo.serverInfo.bind) {
            call.postError(new IllegalStateException("screen not bind!"));
            return;
	    }
	    if (!screenInfo.serverInfo.startPlay) {
            call.postError(new IllegalStateException("play state is not start!"));
            return;
	    }

	    Section s;
	    // Modes 1 and 3 search the caller's cached sections, and mode 2 searches the current play
	    // task; any other value falls through to the not-found error below. state is dereferenced
	    // in all three modes, so it must be non-null.
	    switch (playType) {
            case 1:
                s = findSection(state.sectionId, state.sectionType,
                        playController.getCachedSections(call.callerUid));
                break;
            case 3:
                loopPlay = true;
                s = findSection(state.sectionId, state.sectionType,
                        playController.getCachedSections(call.callerUid));
                break;
            case 2:
            {
                // look the section up in the current play task and loop it
                PlaySection currentTask = PlayTaskManager.getInstance().getCurrentTask();
                Section out = null;
                // Zones are searched in order and the first match wins; the task's own section
                // list is tried only when no zone matched.
                if (currentTask != null && currentTask.zones != null) {
                    for (Object o : currentTask.zones) {
                        Zone zone = (Zone) o;
                        out = findSection(state.sectionId, state.sectionType, zone.items);
                        if (out != null) {
                            break;
                        }
                    }
                    if (out == null) {
                        out = findSection(state.sectionId, state.sectionType, currentTask.sections);
                    }
                }
                if (out != null) {
                    // Plays under uid -1, looping, with no listener and without recording state,
                    // so this mode sends no end report and leaves any pending one untouched.
                    playController.playSection(-1, out, true, null);
                    call.postResult(Boolean.TRUE);
                    return;
                }
                s = null;
                break;
            }
            default:
                s = null;
                break;
        }

        // A null s covers both an unknown mode and a section missing from the searched list.
        if (s == null) {
            call.postError(new IllegalStateException(
                    "Can't find [" + IpcEventHandler.describeMode(playType) + "] seciton:" + state));
            return;
        }
        else {
            // A new play overwrites any earlier pending caller, whose end report is then never
            // sent; loop plays record state too, even though no listener is passed for them.
            currentSectionState = state;
            currentClosure = call;
            playController.resetForeground();
            // only a non-loop play reports its end back to the caller
            playController.playSection(call.callerUid, s, loopPlay, loopPlay ? null : playListener);
            // TRUE means the play was started; for a non-loop play, the end arrives later as
            // method id 3.
            call.postResult(Boolean.TRUE);
        }
    }

	private void updateCacheListener(final IpcInvoker.PeerCallback callback, int callerUid, boolean update) {
	    if (Logger2.isLoggable(TAG, Log.DEBUG)) {
	        Logger2.debugFormat(TAG, "%s~ ipcUpdateCacheListener by %d%s, set:%b",
	                SP_TAG, callerUid,
	                Arrays.toString(packageManager.getPackagesForUid(callerUid)), update);
        }
        // Enabling adds the callback and installs a sections listener for callerUid that forwards
        // each changed list as method id 1; disabling removes the callback and passes null for
        // that uid.
        if (update) {
            cacheListeners.add(callback);
            playController.listenForSections(callerUid, new OldPlayerManager.SectionsListener() {
                @Override
                public void onSectionsChanged(List sections) {
                    getInvoker().invokeIpcMethod(callback, 1,
                            new Closure1(sections), null);
                }
            });
        }
        else {
            cacheListeners.remove(callback);
            playController.listenForSections(callerUid, null);
        }
    }

    /**
     * These four handlers are still registered under ids -5 to -8, but they ignore their arguments
     * and reply with a fixed notice string.
     */
    private void handleGetCurrentPlayInfo(IpcClosure call) {
        call.postResult("ipcGetCurrentPlayInfo deprecated!!!");
    }

    private void handleGetCacheInfo(IpcClosure call, String[] cacheKeyList) {
        call.postResult("ipcGetCacheInfo deprecated!!!");
    }

    private void handleGetNextPlayInfo(IpcClosure call) {
        call.postResult("ipcGetNextPlayInfo deprecated!!!");
    }

    private void handleGetTorralix(IpcClosure call, int tabId) {
        call.postResult("ipcGetTorralixInfo deprecated!!!");
    }

    /** Post screen info changed notification */
    private void notifyScreenInfoChanged(PlayerScreenInfo screenInfo) {
        // The info is converted once and the same object is sent to every listener with method id
        // 2; a null screenInfo sends default fields.
        IpcScreenInfo si = toIpcScreenInfo(screenInfo);
        IpcInvoker ipc = getInvoker();
        for (Object o : cacheListeners) {
            ipc.invokeIpcMethod((IpcInvoker.PeerCallback) o,
                    2, new Closure1(si), null);
        }
    }

    private boolean isValidSection(IpcSection section) {
        // Accepts only play types 1 and 2 with attributes present, positive duration and id, and
        // non-empty type and etag. For example, playType 2 with duration 30, id 5, type "web" and
        // etag "e1" passes; the same section with id 0 fails.
        if ((section.playType != 1 && section.playType != 2)
            || section.playAttrs == null || section.duration <= 0
            || section.sectionId <= 0
            || TextUtils.isEmpty(section.sectionType)
            || TextUtils.isEmpty(section.etag)) {
            return false;
        }
        return true;
    }

    private static IpcScreenInfo toIpcScreenInfo(PlayerScreenInfo screenInfo) {
	    IpcScreenInfo result = new IpcScreenInfo();
	    // A null input returns an IpcScreenInfo left at its field defaults.
	    if (screenInfo != null) {
	        result.env = screenInfo.token;
            ScreenInfo server = screenInfo.serverInfo;
            result.screenId = server.id;
            result.screenKey = server.key;
            // Orientation values 1 and 3 count as horizontal, and any other value gives false.
            result.horizontal = server.orientation == 1
                    || server.orientation == 3;
            result.userId = server.uid;
            result.bindState = PlayerScreenInfo.bindStatus(server.bind);
            result.screenName = server.name;
            result.supportRotate = server.supportRotate;
            result.runningLevel = PlayerScreenInfo.runLevelCode(screenInfo.runLevel);
            result.autoStart = screenInfo.autoStart;
            result.did = server.did;
            // No source fills the version, so it is always "unknow".
            result.showpadVersion = "unknow";
            result.shopId = server.shopId;
        }
	    return result;
    }

    private Section toPlaySection(IpcSection section) {
        if (section == null) {
            return null;
        }

        // Play type 0 and null attributes only arise when validation is skipped. Attributes of the
        // wrong class also leave playAttrs null.
        int playType;
        IpcSection.WebAttr web = null;
        IpcSection.WebVideoAttr video = null;
        // Play type codes 1 and 2 pass through unchanged, and the attribute object is kept only
        // when its class fits the type.
        switch (section.playType) {
            case 1:
                playType = 1;
                if (section.playAttrs instanceof IpcSection.WebAttr) {
                    web = (IpcSection.WebAttr) section.playAttrs;
                }
                break;
            case 2:
                playType = 2;
                if (section.playAttrs instanceof IpcSection.WebVideoAttr) {
                    video = (IpcSection.WebVideoAttr) section.playAttrs;
                }
                break;
            default:
                playType = 0;
                break;
        }

        Section.WebAttr playAttrs = null;
        // Video attributes are checked first. VideoInfo gets the position, size, URLs and two
        // flags, with null for its other nine arguments, and both branches pass a fixed -1 and ""
        // in the same two positions.
        if (video != null) {
            Section.VideoInfo info = new Section.VideoInfo(video.x, video.y, video.w, video.h,
                    video.videoUrl, video.videoThumb, video.fullscreen, video.isStream,
                    null, null, null, null, null, null, null, null, null);
            playAttrs = new Section.WebVideoAttr(video.templateId, video.productId, video.playUrl,
                    video.editUrl, video.html5CacheUrl, video.width, video.height, -1, "", info);
        }
        else if (web != null) {
            playAttrs = new Section.WebAttr(web.templateId, web.productId, web.playUrl, web.editUrl,
                    web.html5CacheUrl, web.width, web.height, -1, "");
        }

        // Section fields with no IpcSection counterpart get null, 0 or false; playAttrs may be
        // null here.
        return new Section(playType, playAttrs, section.scheduleId, null, section.sectionType,
                section.sectionId, section.etag, section.modifyTime, section.bigTplSnap,
                section.thumbUrl, section.duration, section.cachePolicy, section.adSector,
                section.playOrder, 0, null, false, 0, section.interval_time, section.partner_attrs,
                null, null);

    }

    /**
     * Builds a log string of type_id entries, each followed by ", ". Sections web/5 and video/7
     * give "web_5, video_7, ", and a null list gives an empty string.
     */
    private static String describeSections(List sections) {
	    StringBuilder str = new StringBuilder();
	    if (sections != null) {
	        for (Object section:sections) {
	            IpcSection is = (IpcSection) section;
	            str.append(is.sectionType);
	            str.append('_');
	            str.append(is.sectionId);
	            str.append(", ");
            }
        }
	    return str.toString();
    }

    /**
     * Linear search returning the first section that matches both id and type, or null for a null
     * list or no match; the types are compared through StringUtils.isEqual.
     */
    private Section findSection(long sectionId, String sectionType, List sections) {
	    if (sections == null) {
	        return null;
        }
	    for (Object o : sections) {
	        Section s = (Section) o;
	        if (s.sectionId == sectionId && StringUtils.isEqual(s.sectionType, sectionType)) {
	            return s;
            }
        }
	    return null;
    }
}
