package app.interrupt;

/**
 * Resource id of the interrupt alert sound.
 */
public abstract class SoundResources {
    /**
     * Passed to MediaPlayer.create as a resource id, so it must name an existing raw resource.
     */
    public static int interruptSound = 2131755016;
}
