package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

/*
 * Stand-in for DanmakuFlameMaster (not served): turns a data source into items. parse runs once,
 * on the first getDanmakus after load; the source is released afterwards.
 */
public abstract class BaseDanmakuParser {
    protected IDataSource<?> mDataSource;
    protected DanmakuContext mContext;
    private IDanmakus danmakus;

    public BaseDanmakuParser load(IDataSource<?> source) {
        mDataSource = source;
        return this;
    }

    public BaseDanmakuParser setConfig(DanmakuContext config) {
        mContext = config;
        return this;
    }

    public IDanmakus getDanmakus() {
        if (danmakus != null) return danmakus;
        danmakus = parse();
        release();
        return danmakus;
    }

    protected abstract IDanmakus parse();

    public void release() {
        if (mDataSource != null) {
            mDataSource.release();
        }
        mDataSource = null;
    }
}
