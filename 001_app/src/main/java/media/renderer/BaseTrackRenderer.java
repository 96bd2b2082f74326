/*
 * Renders one track chosen from the tracks of several sample sources. prepareTracks must succeed
 * first: it waits until every source is prepared, keeps the tracks whose format supportsFormat
 * accepts, and records for each kept track its source and its index within that source, along with
 * an overall duration. enableTrack then makes one of them the current source and track, which
 * renderPosition, seekUs, readSampleData, getBufferedPositionUs and disableSource all use, so they
 * need an enabled track. Every position sent to a source passes through adjustTimeUs, and
 * discontinuities the source reports go to onDiscontinuity.
 */
package media.renderer;

import java.io.IOException;
import java.util.Arrays;

public abstract class BaseTrackRenderer extends AnimationUtils {

    /**
     * Parallel to trackIndices: entry k holds the source index of the k-th supported track.
     */
    private int[] rendererIndices;
    private SampleSource.TrackStream currentSource;
    private int currentTrack;
    private long durationUs;
    private int[] trackIndices;
    private final SampleSource.TrackStream[] sources;

    public BaseTrackRenderer(SampleSource... sampleSources) {
        // Each source is registered once here, and the returned streams are what the rest of the
        // class works with.
        this.sources = new SampleSource.TrackStream[sampleSources.length];
        for (int i = 0; i < sampleSources.length; i++) {
            this.sources[i] = sampleSources[i].register();
        }
    }

    /**
     * Checks if an error has occurred in a {@link SampleSource.TrackStream}.
     *
     * @param trackStream The {@link SampleSource.TrackStream}.
     * @throws RenderException if an error has occurred in the {@link SampleSource.TrackStream}.
     */
    private void checkSourceError(SampleSource.TrackStream trackStream) throws RenderException {
        try {
            trackStream.maybeThrowError();
        } catch (IOException e) {
            throw new RenderException(e);
        }
    }

    /**
     * Handles discontinuities from the {@link SampleSource}.
     *
     * @param positionUs The current playback position in microseconds.
     * @return The discontinuity position if there is one, else {@code positionUs}.
     */
    private long handleDiscontinuity(long positionUs) throws RenderException {
        long discontinuityPositionUs = currentSource.readDiscontinuity(currentTrack);
        // Long.MIN_VALUE means no discontinuity is pending.
        if (discontinuityPositionUs != Long.MIN_VALUE) {
            onDiscontinuity(discontinuityPositionUs);
            return discontinuityPositionUs;
        }
        return positionUs;
    }

    protected abstract void onDiscontinuity(long positionUs) throws RenderException;

    protected abstract boolean supportsFormat(final Packets format) throws UnsupportedFormatException;

    protected abstract void renderTo(long timeUs, long elapsedRealtimeUs, boolean sourceIsReady)
            throws RenderException;

    protected final int readSampleData(long timeUs, SampleBuffer sampleBuffer, Manifest formatHolder) {
        return currentSource.readData(currentTrack, timeUs, sampleBuffer, formatHolder);
    }

    /**
     * Adjusts a position, in microseconds.
     * <p/>
     * By default, we return the specified time.
     *
     * @param positionUs The position to adjust, in microseconds.
     * @return The adjusted position, in microseconds.
     */
    protected long adjustTimeUs(long positionUs) {
        return positionUs;
    }

    @Override
    protected final boolean prepareTracks(long timeUs) throws RenderException {
        boolean sourcesPrepared = true;
        for (int i = 0; i < sources.length; i++) {
            // &= evaluates every prepare call, so all sources keep preparing even after one
            // reports false.
            sourcesPrepared &= sources[i].prepare(timeUs);
        }
        if (!sourcesPrepared) {
            return false;
        }

        int totalTrackCount = 0;
        for (int i = 0; i < sources.length; i++) {
            totalTrackCount += sources[i].getTrackCount();
        }
        // Sized for every track, then trimmed below to the supported ones.
        int[] rendererIndices = new int[totalTrackCount];
        int[] trackIndices = new int[totalTrackCount];
        // -1 marks an unknown duration; tracks reporting -2 are not counted
        long durationUs = 0L;

        int rendererIndex = 0;
        for (int i = 0, max = sources.length; i < max; i++) {
            SampleSource.TrackStream trackStream = sources[i];
            int trackCount = trackStream.getTrackCount();
            for (int j = 0; j < trackCount; j++) {
                Packets format = trackStream.getFormat(j);
                try {
                    // Example: sources with 2 and 3 tracks, where tracks (0,1), (1,0) and (1,2)
                    // are supported, give rendererIndices [0,1,1] and trackIndices [1,0,2], so
                    // renderer track 2 maps to track 2 of source 1.
                    if (supportsFormat(format)) {
                        rendererIndices[rendererIndex] = i;
                        trackIndices[rendererIndex] = j;
                        rendererIndex++;

                        // Once -1 is seen the duration stays -1; otherwise it is the longest known
                        // duration, e.g. 5000000, -2 and 8000000 give 8000000.
                        if (durationUs != -1L) {
                            if (format.durationUs == -1L) {
                                durationUs = -1L;
                            } else if (format.durationUs != -2L) {
                                durationUs = Math.max(durationUs, format.durationUs);
                            }
                        }
                    }
                } catch (UnsupportedFormatException e) {
                    // An UnsupportedFormatException aborts preparation before any field is
                    // updated.
                    throw new RenderException(e);
                }
            }
        }

        this.durationUs = durationUs;
        this.rendererIndices = Arrays.copyOf(rendererIndices, rendererIndex);
        this.trackIndices = Arrays.copyOf(trackIndices, rendererIndex);
        return true;
    }

    @Override
    protected final void renderPosition(long positionUs, long totalBytesWritten)
            throws RenderException {
        long adjustedTimeUs = adjustTimeUs(positionUs);
        // Buffering is advanced before the discontinuity check, and a pending discontinuity
        // position replaces the adjusted time passed to renderTo.
        boolean sourceIsReady = currentSource.continueBuffering(currentTrack, adjustedTimeUs);
        renderTo(handleDiscontinuity(adjustedTimeUs), totalBytesWritten, sourceIsReady);
    }

    @Override
    protected long getBufferedPositionUs() {
        return currentSource.getBufferedPositionUs();
    }

    @Override
    protected long getDurationUs() {
        return durationUs;
    }

    @Override
    protected final Packets getTrackFormat(int trackIndex) {
        return sources[rendererIndices[trackIndex]].getFormat(trackIndices[trackIndex]);
    }

    @Override
    protected final int getTrackCount2() {
        return trackIndices.length;
    }

    @Override
    protected void maybeThrowError() throws RenderException {
        // With a track enabled only its source is checked; otherwise every source is.
        if (currentSource != null) {
            checkSourceError(currentSource);
        } else {
            for (int i = 0; i < sources.length; i++) {
                checkSourceError(sources[i]);
            }
        }
    }

    @Override
    protected void disableSource() {
        currentSource.disable(currentTrack);
        // Clearing currentSource switches maybeThrowError back to checking all sources.
        currentSource = null;
    }

    @Override
    protected void enableTrack(int trackIndex, long positionUs, boolean joining)
            throws RenderException {
        long adjustedUs = adjustTimeUs(positionUs);
        // Maps the renderer-level index to its source and source-local track before enabling it.
        currentSource = sources[rendererIndices[trackIndex]];
        currentTrack = trackIndices[trackIndex];
        currentSource.enable(currentTrack, adjustedUs);
        // onDiscontinuity always runs at the start position, so the subclass hears of a new track
        // the same way it hears of any jump.
        onDiscontinuity(adjustedUs);
    }

    @Override
    protected void releaseSources() {
        for (int i = 0; i < sources.length; i++) {
            sources[i].release();
        }
    }

    @Override
    protected final void seekUs(long positionUs) throws RenderException {
        long adjustedUs = adjustTimeUs(positionUs);
        currentSource.seekToUs(adjustedUs);
        // The returned position is not used; only the onDiscontinuity callback matters here.
        handleDiscontinuity(adjustedUs);
    }
}
