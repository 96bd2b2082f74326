/*
 * Hidden debug shortcuts for the player. A singleton hears every key press through
 * InputEventDispatcher, matches recent keys against registered key sequences, and runs the bound
 * action when one completes. refreshSequences rebuilds the sequences whenever the screen's token
 * changes, and the token also decides which keys are used and whether debug mode starts on.
 * Actions show a short-lived info overlay (screen details, IP addresses, time) inside a
 * FrameLayout set through setContainer, toggle the network info panel, or launch other apps and
 * activities. start must be called before anything reacts to keys, and overlays only appear while
 * a container is set.
 */
package app.device;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsazo.player.R;
import app.data.PlayerScreenInfo;
import app.monitor.NetworkInfoPanel;
import android.animation.AnimatorListenerAdapter;

import com.dorsazo.player.base.app.AppContext;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventUtils;
import ipc.IpcCallTask;
import app.task.ReceiveEvent;
import app.task.ReceiveEventArgs;
import app.download.TaskFactory;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.InputEventDispatcher;
import com.dorsazo.player.base.app.ScreenManager;

import ashy.earl.common.task.TaskExecutor;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class DebugPanel extends AppBase {

	/**
	 * Created eagerly when the class loads; the constructor is private, so getInstance always
	 * returns this one object.
	 */
	private static DebugPanel instance = new DebugPanel();

	private final ScreenManager playerManager = ScreenManager.getInstance();
	/**
	 * Kept as a field so init registers one listener object; any screen info change rebuilds the
	 * key sequences.
	 */
	private final ScreenManager.ScreenInfoListener screenInfoListener = this::onScreenInfoChanged;

	private final TaskExecutor taskScheduler = AppContext.getTaskExecutor();

	/**
	 * All sequences are matched in parallel against one shared position, sequenceIndex.
	 */
	private final List<KeySequence> keySequences = new ArrayList<>();
	/**
	 * Length of the longest registered sequence; once sequenceIndex reaches its last position
	 * without a completed match, matching starts over.
	 */
	private int maxSequenceLength;
	/**
	 * Read from SystemClock.elapsedRealtime, so wall clock changes do not affect the 2-second
	 * pause rule in handleKey.
	 */
	private long lastKeyTime;
	private int sequenceIndex;
	/**
	 * Gates the info overlays and launchActivity; refreshSequences can only turn it on, and only
	 * toggleShortcuts turns it off.
	 */
	private boolean debugEnabled = false;
	/**
	 * Token the sequences were last built for; null until the first screen info arrives, so the
	 * first refresh always rebuilds.
	 */
	private String currentEnv;
	/**
	 * Null until isSupportedDevice first runs, then holds its answer for the life of the process.
	 */
	private Boolean supportedCache;

	private FrameLayout container;
	private View overlayView;

	/**
	 * Bound by showInfoOverlay to the overlay just shown and run 5 seconds later; it removes that
	 * view only if no newer overlay has replaced it.
	 */
	private static final AsyncMethod removeTopMsgAction =
		new AsyncMethod<DebugPanel, DataEventArgs<View>>(DebugPanel.class, "removeTopMsgView") {
			@Override
			public Void dispatch(DebugPanel honor, DataEventArgs<View> eventArgs) {
				honor.removeIfCurrent(eventArgs.first);
				return null;
			}
		};

	private static final ActionKey showScreenInfoAction =
		new ActionKey<DebugPanel, EmptyEventArgs>(DebugPanel.class, "showScreenInfo") {
			@Override
			public Void dispatch(DebugPanel honor, EmptyEventArgs eventArgs) {
				honor.showScreenInfo();
				return null;
			}
		};

	private static final ActionKey showIpAction =
		new ActionKey<DebugPanel, EmptyEventArgs>(DebugPanel.class, "showIp") {
			@Override
			public Void dispatch(DebugPanel honor, EmptyEventArgs eventArgs) {
				honor.showIpAddresses();
				return null;
			}
		};

	private static final ActionKey showCurrentTimeAction =
		new ActionKey<DebugPanel, EmptyEventArgs>(DebugPanel.class, "showCurrentTime") {
			@Override
			public Void dispatch(DebugPanel honor, EmptyEventArgs eventArgs) {
				honor.showCurrentTime();
				return null;
			}
		};

	/**
	 * args carries the comma-separated app list first and the failure toast string id second; no
	 * extras are passed on this path.
	 */
	private static final AsyncCallback openAppAction =
		new AsyncCallback<DebugPanel, ErrorArgs>(DebugPanel.class, "openApp") {
			@Override
			public Void dispatch(DebugPanel honor, ErrorArgs args) {
				honor.launchApp((String)args.first, EventUtils.unbox((Integer)args.second), null);
				return null;
			}
		};

	/**
	 * Arguments are the package, the activity class and the failure toast string id, in that
	 * order.
	 */
	private static final ReceiveEvent openAppUiAction =
		new ReceiveEvent<DebugPanel, ReceiveEventArgs>(DebugPanel.class, "openAppUi") {
			@Override
			public Void dispatch(DebugPanel honor, ReceiveEventArgs eventArgs) {
				honor.launchActivity((String)eventArgs.first, (String)eventArgs.second, EventUtils.unbox((Integer)eventArgs.third));
				return null;
			}
		};

	private static final ActionKey openSettingDeviceInfoAction =
		new ActionKey<DebugPanel, EmptyEventArgs>(DebugPanel.class, "openSettingDeviceInfo") {
			@Override
			public Void dispatch(DebugPanel honor, EmptyEventArgs eventArgs) {
				honor.openSettings();
				return null;
			}
		};

	private static final ActionKey toggleShortcutsAction =
		new ActionKey<DebugPanel, EmptyEventArgs>(DebugPanel.class, "toggleShortcuts") {
			@Override
			public Void dispatch(DebugPanel honor, EmptyEventArgs eventArgs) {
				honor.toggleShortcuts();
				return null;
			}
		};

	private static final ActionKey toggleNetworkDebugAction =
		new ActionKey<DebugPanel, EmptyEventArgs>(DebugPanel.class, "toggleNetworkDebugUi") {
			@Override
			public Void dispatch(DebugPanel honor, EmptyEventArgs eventArgs) {
				honor.toggleNetworkDebugUi();
				return null;
			}
		};

	/**
	 * One key combination bound to a task; the failed flag lets handleKey test every sequence at
	 * the same key position and skip those already ruled out.
	 */
	private static class KeySequence {
		final int[] keys;
		private final IpcCallTask action;
		private boolean failed;

		private KeySequence(IpcCallTask action, int... keys) {
			this.action = action;
			this.keys = keys;
		}

		// A mismatching key marks the sequence as failed until it is reset.
		final boolean matches(int keyCode, int index) {
			if (this.failed) {
				return false;
			}
			// An index past the end also counts as a mismatch, so the array is never read out of
			// bounds.
			if (index >= keys.length || keys[index] != keyCode) {
				this.failed = true;
				return false;
			}

			// Returns true only when the last key matched; exceptions from the action are caught
			// and printed so a failing action cannot break key handling.
			if (index == keys.length - 1) {
				try {
					action.run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return true;
			}
			return false;
		}

		final void reset() {
			this.failed = false;
		}

	}

	private DebugPanel() {}

	/**
	 * Replacing a container clears every view in the old one, including any overlay, and hides the
	 * network panel so it is not left in the previous layout.
	 */
	public void setContainer(FrameLayout container) {
		if (this.container != null) {
			this.container.removeAllViews();
			overlayView = null;
		}
		this.container = container;
		NetworkInfoPanel.getInstance().dismiss();
	}

	/**
	 * The running animator is kept in the view's tag so the next animation can cancel it first;
	 * this one fades in while scaling from 2.5x down past 0.8x to 1x over 400 ms.
	 */
	private void animateIn(final View view) {
		ObjectAnimator anim = (ObjectAnimator)view.getTag();
		if (anim != null) {
			anim.cancel();
		}
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f);
		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 2.5f, 0.8f, 1.0f);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 2.5f, 0.8f, 1.0f);
		anim = ObjectAnimator.ofPropertyValuesHolder(view, alpha, scaleX, scaleY);
		anim.setDuration(400);
		view.setTag(anim);
		anim.start();
	}

	/**
	 * Fades out while growing to 3x; at the end the view is removed only if it is still the
	 * current overlay, so a newer overlay's reference is never cleared.
	 */
	private void animateOutAndRemove(final View view) {
		ObjectAnimator anim = (ObjectAnimator)view.getTag();
		if (anim != null) {
			anim.cancel();
		}
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f);
		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 3.0f);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 3.0f);
		anim = ObjectAnimator.ofPropertyValuesHolder(view, alpha, scaleX, scaleY);
		anim.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				if (view == overlayView && container != null) {
					container.removeView(view);
					overlayView = null;
				}
			}

		});
		anim.setDuration(400);
		view.setTag(anim);
		anim.start();
	}

	/**
	 * Also raises maxSequenceLength; for example, adding a 3-key sequence when the longest was 2
	 * makes it 3.
	 */
	private void addSequence(IpcCallTask action, int ... keys) {
		keySequences.add(new KeySequence(action, keys));
		if (maxSequenceLength < keys.length) {
			maxSequenceLength = keys.length;
		}
	}

	/**
	 * Called from the delayed removal task; a view already replaced by a newer overlay is ignored,
	 * since showInfoOverlay removed it directly.
	 */
	private void removeIfCurrent(View view) {
		if (view != overlayView) {
			return;
		}
		animateOutAndRemove(view);
	}

	private void showCurrentTime() {
		if (!debugEnabled) {
			return;
		}
		// Locale.ENGLISH keeps the digits ASCII; the time part is separated by dashes rather than
		// colons.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ENGLISH);
		showInfoOverlay("CurrentTime:", sdf.format(System.currentTimeMillis()));
	}

	private void showIpAddresses() {
		if (!debugEnabled) {
			return;
		}
		List<String> kv = new ArrayList<>();
		try {
			WifiManager wm = (WifiManager)AppContext.getContext()
				.getSystemService(Context.WIFI_SERVICE);
			Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
			// Lists at most one address per interface: the first that is not loopback and whose
			// text is at most 24 characters. An IPv4 string (15 characters at most) passes, while
			// a full 39-character IPv6 string is skipped.
			while (ifs.hasMoreElements()) {
				NetworkInterface nif = ifs.nextElement();
				Enumeration<InetAddress> addrs = nif.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress address = addrs.nextElement();
					if (address.isLoopbackAddress()) {
						continue;
					}
					String ip = address.getHostAddress();
					if (ip.length() > 24) {
						continue;
					}
					String name = nif.getDisplayName();
					// Wi-Fi interfaces, recognized by a display name starting with wlan, get the
					// SSID appended when WifiManager reports one.
					if (name.startsWith("wlan") && wm != null) {
						WifiInfo wi = wm.getConnectionInfo();
						if (wi != null && !TextUtils.isEmpty(wi.getSSID())) {
							name += " (" + wi.getSSID() + ")";
						}
					}
					// Names and addresses alternate, which is the key/value layout showInfoOverlay
					// expects.
					kv.add(name + ":");
					kv.add(ip);
					break;
				}
			}
		} catch (Exception e) {
			// A failure while enumerating keeps the pairs gathered so far, and those are still
			// shown.
			e.printStackTrace();
		}
		// Empty means no usable address was found, or the enumeration failed before finding one.
		if (kv.isEmpty()) {
			showInfoOverlay("Not network!!!", "");
			return;
		}
		String[] values = new String[kv.size()];
		showInfoOverlay(kv.toArray(values));
	}

	private void showScreenInfo() {
		if (!debugEnabled || container == null) {
			return;
		}
		PlayerScreenInfo screenInfo = ScreenManager.getInstance().getScreenInfo();
		if (screenInfo == null) {
			showInfoOverlay("ScreenInfo not init!!!", "");
			return;
		}
		ScreenInfo info = screenInfo.serverInfo;
		// Sixteen strings give eight rows; the version text is a fixed literal and is not read
		// from the package.
		showInfoOverlay("ScreenName:", info.name,
				"ScreenId:", String.valueOf(info.id),
				"Env:", screenInfo.token,
				"BindState:", PlayerScreenInfo.bindStatus(screenInfo.serverInfo.bind),
				"LinkmvoeState:", PlayerScreenInfo.joinStatus(screenInfo.torralixJoined),
				"PlayState:", PlayerScreenInfo.startStopStatus(screenInfo.serverInfo.startPlay),
				"PlayerVersion:", "3.858.0[30085800]",
				"Orientation:", ScreenInfo.orientationToString(screenInfo.serverInfo.orientation));
	}

	/**
	 * Takes alternating key and value strings. Only one overlay exists at a time: the previous
	 * view is removed without animation, the new one animates in, and a removal task for this
	 * exact view is scheduled 5 seconds out. Returns early while no container is set, so
	 * buildInfoView never gets a null parent.
	 */
	private void showInfoOverlay(String ... kv) {
		if (this.container == null) {
			return;
		}
		if (this.overlayView != null) {
			this.container.removeView(this.overlayView);
		}
		this.overlayView = buildInfoView(this.container, kv);
		animateIn(this.overlayView);
		taskScheduler.schedule(TaskFactory.createRemove(removeTopMsgAction, this, this.overlayView).getTask(), 5000L);
	}

	private void showToast(int msgId) {
		Toast.makeText(AppContext.getContext(), msgId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Unlike the info overlays, this is not gated by debugEnabled; it passes whatever container is
	 * currently set.
	 */
	private void toggleNetworkDebugUi() {
		NetworkInfoPanel tip = NetworkInfoPanel.getInstance();
		if (tip.isShowing()) {
			tip.dismiss();
		} else {
			tip.show(this.container);
		}
	}

	/**
	 * Reports the new state through an overlay, which does not appear if no container is set.
	 */
	private void toggleShortcuts() {
		this.debugEnabled = !this.debugEnabled;
		showInfoOverlay(AppContext.getContext().getString(debugEnabled ? R.string.debug_info_open : R.string.debug_info_shutdown), "");
	}

	/**
	 * Detaches only when given the container currently in use, so a stale layout cannot clear a
	 * newer one; the network panel is dismissed for any non-null argument.
	 */
	public void clearContainer(FrameLayout container) {
		if (container == null) {
			return;
		}
		if (container == this.container) {
			this.container.removeAllViews();
			this.container = null;
			this.overlayView = null;
		}
		NetworkInfoPanel.getInstance().dismiss();
	}

	/**
	 * Rebuilds only when the screen token differs from the last one seen, so repeated updates with
	 * the same token keep partially typed keys. The one special token gets two-key F4-plus-digit
	 * combinations and turns debug mode on. Any other token gets three-key D-pad combinations.
	 * Supported devices also turn debug mode on.
	 */
	private void refreshSequences() {
		PlayerScreenInfo screenInfo = this.playerManager.getScreenInfo();
		if (screenInfo == null) {
			return;
		}
		if (TextUtils.equals(this.currentEnv, screenInfo.token) == false) {
			this.currentEnv = screenInfo.token;
		} else {
			return;
		}
		this.keySequences.clear();
		resetState();
		if ("jings".equals(this.currentEnv)) {
			addSequence(TaskFactory.create(openSettingDeviceInfoAction, this), KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_5);
			addSequence(TaskFactory.create(showIpAction, this), KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_6);
			addSequence(TaskFactory.create(showCurrentTimeAction, this), KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_7);
			addSequence(TaskFactory.create(showScreenInfoAction, this), KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_8);
			addSequence(TaskFactory.create(toggleNetworkDebugAction, this), KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_9);
			debugEnabled = true;
		} else {
			addSequence(TaskFactory.create(toggleNetworkDebugAction, this), KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT);
			addSequence(TaskFactory.create(showScreenInfoAction, this), KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN);
			addSequence(TaskFactory.create(showIpAction, this), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP);
			addSequence(TaskFactory.create(showCurrentTimeAction, this), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
			// These launch entries pass their own targets and failure message ids to the bound
			// action.
			addSequence(TaskFactory.createActivity(openAppUiAction, this, "com.dorsazo.settings", "com.dorsazo.autodebug.ui.LocalCheckActivity", R.string.open_app_ui_failed),
					KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
			// ENTER and DPAD_CENTER variants are registered side by side, so either select key
			// completes the combination.
			addSequence(TaskFactory.createApp(openAppAction, this, "3part:com.android.settings/.Settings,com.dorsazo.settings,com.dorsazo.leansettings", R.string.open_app_failed),
					KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN);
			addSequence(TaskFactory.createApp(openAppAction, this, "3part:com.android.settings/.Settings,com.dorsazo.settings,com.dorsazo.leansettings", R.string.open_app_failed),
					KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN);
			addSequence(TaskFactory.create(openSettingDeviceInfoAction, this), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_UP);
			addSequence(TaskFactory.create(openSettingDeviceInfoAction, this), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP);
		}
		if (isSupportedDevice()) {
			this.debugEnabled = true;
		}
		// Recomputes the maximum over all sequences: 2 for the F4 set, 3 for the D-pad set.
		for (KeySequence s: keySequences) {
			if (this.maxSequenceLength < s.keys.length) {
				this.maxSequenceLength = s.keys.length;
			}
		}
	}

	public static DebugPanel getInstance() {
		return instance;
	}

	/**
	 * Also clears the key list, so it must run before sequences are added, as it does in
	 * refreshSequences.
	 */
	private void resetState() {
		this.keySequences.clear();
		this.maxSequenceLength = 0;
		this.sequenceIndex = 0;
	}

	/**
	 * Needs both a specific helper package installed and Build.MODEL exactly equal to one listed
	 * model; the first answer is cached in supportedCache.
	 */
	private boolean isSupportedDevice() {
		if (this.supportedCache != null) {
			return this.supportedCache;
		}
		Context context = AppContext.getContext();
		PackageManager pm = context.getPackageManager();
		boolean hasMagicShell;
		try {
			pm.getPackageInfo("ashy.earl.magicshell", 0);
			hasMagicShell = true;
		} catch (PackageManager.NameNotFoundException e) {
			hasMagicShell = false;
		}
		List<String> supported = Arrays.asList(
				"QUAD-CORE A133 b6",
				"HD40M",
				"ZC-40M",
				"RT352F_CGJS",
				"ZC-H352",
				"AIOT-352SE",
				"CS358S1",
				"RT352F_SZCG",
				"RT352F_HSL",
				"HiDPTAndroid Hi3751V352");
		final boolean isSupported = hasMagicShell && supported.contains(Build.MODEL);
		this.supportedCache = isSupported;
		return isSupported;
	}

	/**
	 * Only key-down events count. After a pause of more than 2 seconds, every sequence restarts at
	 * position 0. The key is tested at the shared position against each sequence in list order;
	 * the first one completed runs its action and everything resets. Otherwise the position
	 * advances. Example with the D-pad set: LEFT, LEFT, RIGHT completes the first sequence at
	 * position 2 and toggles the network panel. UP, LEFT, LEFT fails every sequence and resets on
	 * the third key.
	 */
	private boolean handleKey(KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		long now = SystemClock.elapsedRealtime();
		if (now - this.lastKeyTime > 2000) {
			for (KeySequence s: keySequences) {
				s.reset();
			}
			this.sequenceIndex = 0;
		}

		this.lastKeyTime = now;
		int key = event.getKeyCode();

		for (KeySequence s: keySequences) {
			if (s.matches(key, this.sequenceIndex)) {
				this.sequenceIndex = 0;
				for (KeySequence s2: keySequences) {
					s2.reset();
				}
				return true;
			}
		}
		// With maxSequenceLength 3 this resets after the third key; with no sequences it is 0, so
		// the index only grows until the next 2-second pause resets it.
		if (this.sequenceIndex == this.maxSequenceLength - 1) {
			this.sequenceIndex = 0;
			for (KeySequence s: keySequences) {
				s.reset();
			}
		} else {
			this.sequenceIndex++;
		}
		return false;
	}

	private void onScreenInfoChanged(PlayerScreenInfo info) {
		refreshSequences();
	}

	/**
	 * Inflates the tip container, attaches it to parent, then adds one row per pair: row i shows
	 * kv[2i] as key and kv[2i+1] as value. An odd count throws IllegalArgumentException.
	 */
	private View buildInfoView(ViewGroup parent, String ... kv) {
		LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
		ViewGroup tip = (ViewGroup)inflater.inflate(R.layout.top_tips, parent, false);
		parent.addView(tip);
		if (kv.length % 2 != 0) {
			throw new IllegalArgumentException("keyValues not match!");
		}
		int size = kv.length / 2;
		for (int i=0; i<size; ++i) {
			View item = inflater.inflate(R.layout.top_tip_item, tip, false);
			TextView keyView = (TextView)item.findViewById(R.id.key);
			keyView.setText(kv[i * 2]);
			TextView valueView = (TextView)item.findViewById(R.id.value);
			valueView.setText(kv[i * 2 + 1]);
			tip.addView(item);
		}
		return tip;
	}

	/**
	 * app is a comma-separated list tried in order until one starts. Without debug mode only the
	 * two listed values may be opened. If nothing starts and msgId is positive, a toast is shown.
	 * extras, when given, are added to the intent started.
	 */
	private void launchApp(String app, int msgId, Bundle extras) {
		if (!this.debugEnabled &&
				!"com.dorsazo.autodebug".equals(app) &&
				!"3part:com.android.settings/.Settings,com.dorsazo.settings,com.dorsazo.leansettings".equals(app)) {
			return;
		}
		Context context = AppContext.getContext();
		PackageManager pm = context.getPackageManager();
		Intent intent;
		// An entry with a slash is a flattened component name such as
		// com.android.settings/.Settings, where the leading dot makes the class relative to the
		// package. Other entries use the package's launch intent, which is null when the package
		// is absent or has no launcher activity. A null intent or a failed start moves on to the
		// next entry.
		for (String pkg: app.split(",")) {
			// Entries prefixed with "3part:" are only tried on supported devices.
			if (pkg.startsWith("3part:")) {
				if (!isSupportedDevice()) {
					continue;
				}
				pkg = pkg.substring("3part:".length());
			}
			if (pkg.contains("/")) {
				intent = new Intent();
				intent.setComponent(ComponentName.unflattenFromString(pkg));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent = pm.getLaunchIntentForPackage(pkg);
			}
			Log.e("app", "openApp:" + app + ", " + pkg + ":" + intent);
			if (intent != null) {
				try {
					if (extras != null) {
						intent.putExtras(extras);
					}
					context.startActivity(intent);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (msgId > 0) {
			showToast(msgId);
			Log.e("app", "openApp " + app + " failed");
		}
	}

	/**
	 * Gated by debugEnabled; a failed start shows the toast only when msgId is positive, and
	 * nothing is logged.
	 */
	private void launchActivity(String pkg, String activity, int msgId) {
		if (!debugEnabled) {
			return;
		}
		Context context = AppContext.getContext();
		Intent intent = new Intent();
		intent.setClassName(pkg, activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			if (msgId > 0) {
				showToast(msgId);
			}
		}
	}

	/**
	 * The settings list equals one of the two values launchApp allows outside debug mode, so this
	 * works whether or not debug mode is on; the extra goes to whichever entry starts.
	 */
	private void openSettings() {
		final String SETTING_UI = "3part:com.android.settings/.Settings,com.dorsazo.settings,com.dorsazo.leansettings";
		Bundle extras = new Bundle();
		extras.putBoolean("isTerminalTate", true);
		launchApp(SETTING_UI, R.string.open_app_failed, extras);
	}

	/**
	 * Registers the screen info listener before the first refresh, so later token changes rebuild
	 * the sequences. The key listener always returns false, so key presses still reach the rest of
	 * the app even when they complete a sequence.
	 */
	@Override
	protected void init() {
		this.playerManager.addScreenInfoListener(screenInfoListener);
		refreshSequences();

		InputEventDispatcher.getInstance().addListener(new InputEventDispatcher.InputListener() {
			@Override
			public boolean onKeyEvent(KeyEvent event) {
				handleKey(event);
				return false;
			}

			@Override
			public boolean onMotionEvent(MotionEvent event) {
				return false;
			}
		});
	}

	/**
	 * Entry point; no key is matched until it has run.
	 */
	public void start() {
		init();
	}

}
