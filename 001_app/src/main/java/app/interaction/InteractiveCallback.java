package app.interaction;

import app.interactive.InteractiveContents;
import app.interactive.InteractiveTask;

import java.util.List;

/**
 * What the interactive engine tells the modules that play its content (JS templates, the speech
 * call-number): a template content to start, a key or call value that came in, that the tasks
 * were cleared, and that the server asks this client screen to display. Each has a do-nothing
 * default, so a module overrides only what it handles.
 */
public interface InteractiveCallback {
    /** Start content (theme 7): its task, the matched contents, the task id and how long to play. */
    default void onContentUpdate(InteractiveTask.Content content, List<InteractiveContents.SingleContent> set,
                                 long taskId, float duration) {
    }

    /** A keyboard or POS call value and the device it came from. */
    default void onKeyContentUpdate(String value, String deviceName) {
    }

    /** The tasks were cleared: stop what was started. */
    default void onDisableAction() {
    }

    /** The server screen asks this client screen to display. */
    default void onDisplay() {
    }
}
