package app.subtitle;

import com.google.android.exoplayer2.Format;

/**
 * Provides a label for a track selection item.
 */
public interface LabelProvider {
    /**
     * TrackLabelFormatter falls back to a fixed resource string rather than returning an empty
     * label.
     */
    String getLabel(Format format);
}
