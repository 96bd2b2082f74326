/*
 * Passes an input stream through unchanged as a danmaku data source; release() closes it quietly
 * and clears the reference, after which both data() and getStream() return null.
 */
package app.danmaku.source;

import danmaku.util.StreamUtils;

import java.io.InputStream;

import master.flame.danmaku.danmaku.parser.IDataSource;

public class StreamDanmakuSource implements IDataSource<InputStream> {
    private InputStream stream;

    public StreamDanmakuSource(InputStream stream) {
        this.stream = stream;
    }

    public InputStream getStream() {
        return stream;
    }

    @Override
    public InputStream data() {
        return stream;
    }

    @Override
    public void release() {
        StreamUtils.closeQuietly(stream);
        stream = null;
    }
}
