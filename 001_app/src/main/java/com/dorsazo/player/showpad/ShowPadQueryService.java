/*
 * Bound service that exchanges Messenger messages with one client process. It records the client's
 * reply messenger and answers state requests with a parceled task tree. It also stores sections
 * the client sends and starts playback of the sections the client names. Incoming messages run on
 * the main looper through handleMessage, and outgoing ones go through sendToClient, which drops
 * them while no client is connected. fillTasks and buildTasks turn the ShowpadManager task tree
 * into TaskInfo trees plus a flat ExtraSectionInfo list. That conversion serves both direct
 * queries (what 20) and pushes from the manager's callback (what 21).
 */
package com.dorsazo.player.showpad;

import app.cover2.Section;
import app.core.Logger2;
import data.ShowpadCallback;
import app.dalsanix.OldPlayerManager;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.dorsazo.player.base.app.AppContext;

import java.util.ArrayList;
import java.util.List;

public class ShowPadQueryService extends Service implements Handler.Callback {
	/**
	 * The handler runs on the main looper with this class as its callback, so every client message
	 * is handled on the main thread. onBind hands its binder to clients.
	 */
	private final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper(), this));
	/**
	 * Message 1 sets this and message 2 clears it. A second connect replaces the first client,
	 * because only the latest messenger is kept.
	 */
	private Messenger clientMessenger;

	private final OldPlayerManager sectionStore = OldPlayerManager.getInstance();
	private final ShowpadManager playerController = ShowpadManager.getInstance();

	private void fillTasks(
		ShowpadTask shopTask, List<TaskInfo> resultTasks,
		List<ExtraSectionInfo> resultExtraInfos
	) {
		// A null argument leaves the result lists untouched, so the callers then send empty lists.
		if (shopTask == null || resultTasks == null || resultExtraInfos == null) {
			return;
		}
		buildTasks(shopTask.tasks, resultTasks, resultExtraInfos);
	}

	/**
	 * Depth-first recursion. A task's subtasks are built before its own sections, and every
	 * section at any depth appends to the one shared resultExtraInfos list. Example: task A with
	 * section s1 and subtask B holding s2 gives the extra list [s2, s1].
	 */
	private void buildTasks(
		List<ShowpadTask.Task> cateItems, List<TaskInfo> resultTasks,
		List<ExtraSectionInfo> resultExtraInfos
	) {
		if (cateItems == null || cateItems.isEmpty()) {
			return;
		}
		for (ShowpadTask.Task c: cateItems) {
			TaskInfo taskInfo = new TaskInfo();
			taskInfo.taskId = c.taskId;
			taskInfo.taskName = c.taskName;
			// subTasks is always a list, possibly empty. sectionInfos stays null for a task
			// without sections.
			taskInfo.subTasks = new ArrayList<>();
			buildTasks(c.subTasks, taskInfo.subTasks, resultExtraInfos);
			List<Section> sections = c.sections;
			if (sections != null && !sections.isEmpty()) {
				taskInfo.sectionInfos = new ArrayList<>(sections.size());
				for (Section s : sections) {
					SectionInfo sectionInfo = new SectionInfo();
					// The value is scaled by 1000 and truncated; for example 2.5 becomes 2500.
					sectionInfo.duration = (long) (s.duration * 1000);
					sectionInfo.sectionId = s.sectionId;
					sectionInfo.thumb = s.thumbUrl;
					taskInfo.sectionInfos.add(sectionInfo);

					// These defaults are kept for play type 1 and for any other type. Any type
					// other than 1 or 2 stays 0.
					int type = 0;
					String videoUrl = null;
					boolean isStream = false;
					String name = null;
					String streamHost = null;
					String streamPass = null;
					String streamType = null;
					String streamDid = null;
					String streamMip = null;
					String streamUser = null;

					// play type 1 is a web page, 2 a web video
					if (s.playType == 1) {
						type = ExtraSectionInfo.TYPE_WEBPAGE;
					} else if (s.playType == 2) {
						type = ExtraSectionInfo.TYPE_WEBVIDEO;
						Section.WebVideoAttr videoAttr =(Section.WebVideoAttr) s.playAttrs;
						if (videoAttr != null) {
							Section.VideoInfo videoInfo = videoAttr.videoInfo;
							videoUrl = videoInfo.videoUrl;
							isStream = videoInfo.isStream;
							name = videoInfo.name;
							streamHost = videoInfo.streamHost;
							streamPass = videoInfo.streamPass;
							streamDid = videoInfo.streamDid;
							streamMip = videoInfo.streamMip;
							streamType = videoInfo.streamType;
							streamUser = videoInfo.streamUser;
						}
					}

					// One entry per section in the same visit order. Sections that are not web
					// videos carry only their id and type.
					ExtraSectionInfo extraInfo = new ExtraSectionInfo(
						s.sectionId, type, videoUrl, isStream, name,
						streamHost, streamPass, streamType, streamDid, streamMip,
						streamUser
					);
					resultExtraInfos.add(extraInfo);
				}
			}
			resultTasks.add(taskInfo);
		}
	}

	private Section findSectionById(long sectionId, List<Section> sections) {
		if (sections == null) {
			return null;
		}
		for (Section s: sections) {
			if (s.sectionId == sectionId) {
				return s;
			}
		}
		return null;
	}
	/**
	 * Searches a task's own sections before descending into its subtasks. When ids repeat, the
	 * first match found this way wins.
	 */
	private Section findSectionInTree(long sectionId, List<ShowpadTask.Task> tasks) {
		if (tasks == null) {
			return null;
		}
		for (ShowpadTask.Task t: tasks) {
			if (t.sections != null) {
				for (Section s: (List<Section>) t.sections) {
					if (s.sectionId == sectionId) {
						return s;
					}
				}
			}
			Section section = findSectionInTree(sectionId, t.subTasks);
			if (section != null) {
				return section;
			}
		}
		return null;
	}

	/**
	 * The uid comes from msg.sendingUid, so sections are stored separately for each calling app.
	 */
	private void saveSections(int uid, List<Section> sections) {
		OldPlayerManager.getInstance().updateSections(uid, sections);
	}

	/**
	 * Builds the reply to message 4 and sends it with code 20. pushState builds the same bundle
	 * but sends code 21.
	 */
	private void sendCurrentState() {
		ShowpadTask task = playerController.getCurrentTask();
		ArrayList<TaskInfo> tasks = new ArrayList<>();
		ArrayList<ExtraSectionInfo> extraSectionInfos = new ArrayList<>();
		fillTasks(task, tasks, extraSectionInfos);

		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("tasks", tasks);
		bundle.putParcelableArrayList("extraInfo", extraSectionInfos);
		bundle.putString("shopLogo", task == null ? null : task.shopLogo);
		bundle.putString("shopName", task == null ? null : task.shopName);
		sendToClient(
			20,
			bundle
		);
	}

	private void pushState(ShowpadTask shopTask) {
		ArrayList<TaskInfo> tasks = new ArrayList<>();
		ArrayList<ExtraSectionInfo> extraSectionInfos = new ArrayList<>();
		fillTasks(shopTask, tasks, extraSectionInfos);

		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("tasks", tasks);
		bundle.putParcelableArrayList("extraInfo", extraSectionInfos);
		bundle.putString("shopLogo", shopTask == null ? null : shopTask.shopLogo);
		bundle.putString("shopName", shopTask == null ? null : shopTask.shopName);
		sendToClient(
			21,
			bundle
		);
	}

	/**
	 * Resolves the ids against the whole current task tree and skips ids that are not found. The
	 * toast appears even when nothing ends up playing.
	 */
	private void playSections(List<SectionInfo> infos) {
		Toast.makeText(AppContext.getApplication(), "start play", Toast.LENGTH_SHORT).show();
		if (infos == null || infos.isEmpty()) {
			return;
		}
		ShowpadTask task = playerController.getCurrentTask();
		if (task == null || task.tasks == null) {
			return;
		}

		List<Section> sections = new ArrayList<>(infos.size());
		for (SectionInfo sectionInfo: infos) {
			Section section = findSectionInTree(sectionInfo.sectionId, task.tasks);
			if (section != null) {
				sections.add(section);
			}
		}
		if (sections.isEmpty()) {
			return;
		}
		playerController.addTasks(sections);
	}

	/**
	 * Resolves the ids only against the sections that this uid stored earlier through message 5.
	 * The list is passed on even when no id matched.
	 */
	private void playTasks(int uid, List<SectionInfo> infos) {
		Toast.makeText(AppContext.getApplication(), "start play", Toast.LENGTH_SHORT).show();
		if (infos == null || infos.isEmpty()) {
			return;
		}
		List<Section> sectionsInCache = sectionStore.getCachedSections(uid);
		if (sectionsInCache == null || sectionsInCache.isEmpty()) {
			// no section cached
			return;
		}
		List<Section> sections = new ArrayList<>(infos.size());
		for (SectionInfo sectionInfo: infos) {
			Section section = findSectionById(sectionInfo.sectionId, sectionsInCache);
			if (section != null) {
				sections.add(section);
			}
		}
		sectionStore.playSections(uid, sections, false, null);
	}

	public void sendToClient(int what, Bundle obj) {
		if (clientMessenger == null) {
			if (Logger2.isLoggable("showpad", Log.WARN)) {
				Logger2.warn(
					"showpad",
					"sendMessageToClient ignored by client not connected! msg:" + DataHelper.getMsgName(what)
				);
			}
			return;
		}
		if (Logger2.isLoggable("showpad", Log.DEBUG)) {
			Logger2.debugFormat("showpad", "sendMessageToClient, msg:%s, obj:%s", DataHelper.getMsgName(what), obj);
		}
		try {
			// A RemoteException, for example when the client process has died, is only printed,
			// and clientMessenger stays set.
			clientMessenger.send(Message.obtain(null, what, obj));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (Logger2.isLoggable("showpad", Log.DEBUG)) {
			Logger2.debugFormat("showpad", "new client msg: %s", DataHelper.getMsgName(msg.what));
		}
		// Codes: 1 connect, 2 disconnect, 4 state request, 5 store sections, 6 play cached
		// sections, 3 play sections from the current tree.
		switch (msg.what) {
			case 1: // client connects and hands over its messenger
				clientMessenger = msg.replyTo;
				break;
			case 2: // client disconnects
				clientMessenger = null;
				break;

			case 4:
				sendCurrentState();
				break;
			case 5: {

				Bundle bundle = (Bundle) msg.obj;
				// The class loader must be set before reading Parcelable lists from the client's
				// bundle, or the custom classes cannot be unparceled.
				bundle.setClassLoader(Section.class.getClassLoader());
				ArrayList<Section> sections = bundle.getParcelableArrayList("sections");
				saveSections(msg.sendingUid, sections);
				break;
			}
			case 6: {
				Bundle bundle = (Bundle) msg.obj;
				bundle.setClassLoader(SectionInfo.class.getClassLoader());
				// The key is "tasks" even though the list holds SectionInfo items.
				ArrayList<SectionInfo> sectionInfos = bundle.getParcelableArrayList("tasks");
				playTasks(msg.sendingUid, sectionInfos);
				break;
			}
			case 3: {
				Bundle bundle = (Bundle) msg.obj;
				bundle.setClassLoader(SectionInfo.class.getClassLoader());
				ArrayList<SectionInfo> sectionInfos = bundle.getParcelableArrayList("tasks");
				playSections(sectionInfos);
				break;
			}
			default:
				break;
		}
		// Every code is reported as handled, including unknown ones.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceMessenger.getBinder();
	}

	/**
	 * Every task update from ShowpadManager is pushed to the client as code 21.
	 */
	private final ShowpadCallback dataListener = data -> pushState(data);

	@Override
	public void onCreate() {
		super.onCreate();
		// Only process type 1 may host this service; any other process fails at creation.
		if (AppContext.getProcessType() != 1) {
			throw new RuntimeException("PlayerService must run in main process, current is:" +
				AppContext.getCurrentProcess() + ", please check your manifests file!");
		}
		playerController.setCallback(dataListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the callback stops pushes after the service is destroyed.
		playerController.setCallback(null);
	}
}
