/*
 * Holds one pending text in a lazily created, double-checked singleton; consumeText hands it out
 * once and clears it.
 */
package ashy.earl.player;

public class PendingText {
    private String text;

    private static volatile PendingText instance;

    public static PendingText getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (PendingText.class) {
            if (instance == null) {
                instance = new PendingText();
            }
        }
        return instance;
    }

    private PendingText() {
    }

    /**
     * Read-and-clear: an immediate second call returns null.
     */
    public String consumeText() {
        String consumedText = text;
        text = null;
        return consumedText;
    }
}
