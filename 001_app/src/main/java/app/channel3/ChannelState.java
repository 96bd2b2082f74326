package app.channel3;

/**
 * States of channels and acceptors: 1 idle (closed or not started), 2 connecting (or retrying
 * after a failure), 3 connected (an acceptor: listening), 4 ready (keep-alive answered).
 */
public final class ChannelState {
    private ChannelState() {
    }

    public static String describe(int state) {
        switch (state) {
            case 1: return "idle";
            case 2: return "connecting";
            case 3: return "connected";
            case 4: return "ready";
            default: return "unknow-" + state;
        }
    }

    public static String stateName(int state) {
        return describe(state);
    }
}
