/*
 * Maps integer play states and play error reasons to readable names, and defines two event
 * dispatchers that deliver those values to a Listener. Each dispatcher casts the receiver to
 * Listener and the event arguments to their expected type, unboxes arg1 to an int, calls the
 * matching Listener method, and returns null.
 */
package app.ipc;

import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;

public abstract class PlayStatusNames {
    /**
     * Receives the play state and play error events the two handles below dispatch.
     */
    public interface Listener {
        void onPlayStateChanged(int state);

        void onPlayError(int reason, String message);
    }

    /**
     * Codes 0 through 5 have names; any other value, including a negative one, becomes "unknow-"
     * followed by the number, e.g. 9 gives "unknow-9".
     */
    public static String playStateName(int value) {
        switch (value) {
            case 0:
                return "idle";
            case 1:
                return "preparing";
            case 2:
                return "prepared";
            case 3:
                return "started";
            case 4:
                return "error";
            case 5:
                return "play-end";
            default:
                return "unknow-" + value;
        }
    }

    /**
     * Reason codes start at 1, so 0 has no name and returns "unknow-0"; the same fallback covers
     * every value above 10.
     */
    public static String errorReasonName(int value) {
        switch (value) {
            case 1:
                return "not-cached";
            case 2:
                return "service-not-ready";
            case 3:
                return "remote";
            case 4:
                return "paused";
            case 5:
                return "player-not-in-front";
            case 6:
                return "params";
            case 7:
                return "break-by-new-task";
            case 8:
                return "wrong-schedule";
            case 9:
                return "play-error";
            case 10:
                return "can't-find";
            default:
                return "unknow-" + value;
        }
    }

    public static final AsyncMethod playStateChangedEvent = new AsyncMethod(PlayStatusNames.class, "onPlayStateChanged") {
        @Override
        public Object invoke(Object obj, EventArgs args) {
            return dispatch((Listener) obj, (DataEventArgs) args);
        }

        public Void dispatch(Listener receiver, DataEventArgs args) {
            // arg1 must hold an Integer, or the cast throws ClassCastException before the listener
            // is reached.
            receiver.onPlayStateChanged(EventUtils.unbox((Integer) args.arg1));
            return null;
        }
    };

    public static final AsyncCallback playErrorEvent = new AsyncCallback(PlayStatusNames.class, "onPlayError") {
        @Override
        public Object invoke(Object obj, EventArgs args) {
            return dispatch((Listener) obj, (ErrorArgs) args);
        }

        public Void dispatch(Listener receiver, ErrorArgs args) {
            int reason = EventUtils.unbox((Integer) args.arg1);
            // A null arg2 passes the cast and reaches the listener as a null message.
            String message = (String) args.arg2;
            receiver.onPlayError(reason, message);
            return null;
        }
    };

}
