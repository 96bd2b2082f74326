package app.interaction;

/**
 * An InteractiveCallback that handles nothing until a subclass overrides a method.
 */
public abstract class InteractiveCallbackBase implements InteractiveCallback {
}
