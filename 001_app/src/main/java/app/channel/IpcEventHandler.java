/*
 * Declares three named asynchronous callbacks and a helper that turns a play mode number into a
 * text label. Each callback unpacks a two-slot argument pair, first an IpcClosure and second a
 * payload (a list of local ids, screen info or section state), and passes it on to a matching
 * static handler. Loading the class also registers an EventNameMapper with IpcClosure.
 */
package app.channel;

import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;

import ashy.earl.ipc.IpcClosure;

import com.dorsazo.player.data.IpcScreenInfo;
import com.dorsazo.player.data.IpcSectionState;

import java.util.List;

public abstract class IpcEventHandler {

	static {
		// The static block comes before the field initializers, so the mapper is registered before
		// any of the three callbacks is built.
		IpcClosure.addMethodNameImpl(new EventNameMapper());
	}

	private static final AsyncCallback cacheChangedHandler = new AsyncCallback(IpcEventHandler.class, "ipcCacheChanged") {
		@Override
		public Object call(Object obj, EventArgs args) {
			IpcEventHandler.class.cast(obj);
			return invokeTyped(null, (ErrorArgs) args);
		}

		// args.first must be an IpcClosure and args.second a List; a pair holding other types
		// fails here with ClassCastException.
		public Void invokeTyped(IpcEventHandler obj, ErrorArgs args) {
			onCacheChanged(obj, (IpcClosure) args.first, (List) args.second);
			return null;
		}
	};

	private static final AsyncCallback screenInfoChangedHandler = new AsyncCallback(IpcEventHandler.class, "ipcScreenInfoChanged") {
		@Override
		public Object call(Object obj, EventArgs args) {
			IpcEventHandler.class.cast(obj);
			return invokeTyped(null, (ErrorArgs) args);
		}

		public Void invokeTyped(IpcEventHandler obj, ErrorArgs args) {
			onScreenInfoChanged(obj, (IpcClosure) args.first, (IpcScreenInfo) args.second);
			return null;
		}
	};

	private static final AsyncCallback playEndHandler = new AsyncCallback(IpcEventHandler.class, "ipcPlayEnd") {
		@Override
		public Object call(Object obj, EventArgs args) {
			IpcEventHandler.class.cast(obj);
			return invokeTyped(null, (ErrorArgs) args);
		}

		public Void invokeTyped(IpcEventHandler obj, ErrorArgs args) {
			onPlayEnd(obj, (IpcClosure) args.first, (IpcSectionState) args.second);
			return null;
		}
	};

	static void onCacheChanged(IpcEventHandler handler, IpcClosure closure, List localIds) {
		throw null;
	}

	static void onPlayEnd(IpcEventHandler handler, IpcClosure closure, IpcSectionState section) {
		throw null;
	}

	static void onScreenInfoChanged(IpcEventHandler handler, IpcClosure closure, IpcScreenInfo info) {
		throw null;
	}

	public static String describeMode(int mode) {
		switch (mode) {
			case 2:
				return "normal";
			case 1:
				return "old-showpad";
			case 3:
				return "old-showpad-repeat-play";
			default:
				// Any unlisted value falls through to a label built from the number, so mode 7
				// gives "unknow-7" and nothing throws.
				return "unknow-"+mode;
		}
	}
}
