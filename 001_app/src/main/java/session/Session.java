package session;

/**
 * The two ends a screen's engine config may name (ScreenConfig.getSource, getTarget).
 */
public final class Session {
    private Session() {
    }

    public interface Source {
    }

    public interface Target {
    }
}
