package app.subtitle;

/**
 * A time bar that displays the playback position, the buffered position and ad markers.
 */
public interface TimeBar {

    /**
     * Sets the position of the playback head.
     *
     * @param position The position of the playback head.
     */
    void setPosition(long position);

    /**
     * Sets the position of the leading edge of the buffered region.
     *
     * @param bufferedPosition The buffered position.
     */
    void setBufferedPosition(long bufferedPosition);

    /**
     * Sets the duration of the media.
     *
     * @param duration The duration of the media.
     */
    void setDuration(long duration);

    /**
     * Sets whether the time bar is enabled.
     *
     * @param enabled True to enable the time bar, false otherwise.
     */
    void setEnabled(boolean enabled);

    void setAdMarkers(long[] adGroupTimesMs, boolean[] playedAdGroups, int adGroupCount);

    long getPreferredUpdateDelay();
}
