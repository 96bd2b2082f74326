package style;

/** How a loading overlay looks: DEFAULT is a spinner centred over a dimmed screen. */
public enum LoadingStyle {
    DEFAULT(0x66000000);

    /** Colour behind the spinner. */
    public final int backgroundColor;

    LoadingStyle(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
