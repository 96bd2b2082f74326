package app.subtitle;

import media.Format;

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
