package master.flame.danmaku.danmaku.loader.android;

import java.io.InputStream;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.parser.IDataSource;
import master.flame.danmaku.danmaku.parser.android.AndroidFileSource;

/*
 * Stand-in for DanmakuFlameMaster (not served): loaders by data format. "bili" and "acfun" both
 * hand the stream on as an AndroidFileSource; the parser reads the format. Unknown tags give null.
 */
public class DanmakuLoaderFactory {
    public static final String TAG_BILI = "bili";
    public static final String TAG_ACFUN = "acfun";

    public static ILoader create(String tag) {
        if (!TAG_BILI.equalsIgnoreCase(tag) && !TAG_ACFUN.equalsIgnoreCase(tag)) {
            return null;
        }
        return new ILoader() {
            private AndroidFileSource source;

            @Override
            public IDataSource<?> getDataSource() {
                return source;
            }

            @Override
            public void load(InputStream in) throws IllegalDataException {
                if (in == null) {
                    throw new IllegalDataException("null stream");
                }
                source = new AndroidFileSource(in);
            }
        };
    }
}
