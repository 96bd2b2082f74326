/*
 * Presents a fixed cue list as a subtitle with a single event at time 0. Any timeUs of 0 or more
 * gets the whole list, negative times get an empty list, and getEventTime accepts only index 0.
 */
package app.decoder;

import com.google.android.exoplayer2.text.Subtitle;

import com.google.android.exoplayer2.util.Assertions;

import java.util.Collections;
import java.util.List;

final class SingleCueSubtitle implements Subtitle {

    private final List cues;

    public SingleCueSubtitle(List cues) {
        this.cues = cues;
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        // For example, timeUs -5 gives index 0, the event at 0, while timeUs 0 or later gives -1,
        // meaning no later event.
        return timeUs < 0 ? 0 : -1;
    }

    @Override
    public long getEventTime(int index) {
        Assertions.checkArgument(index == 0);
        return 0;
    }

    @Override
    public List getCues(long timeUs) {
        return timeUs < 0 ? Collections.emptyList() : cues;
    }

    @Override
    public int getEventTimeCount() {
        return 1;
    }
}
