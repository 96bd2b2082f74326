/*
 * Drives a play list from the "recommend_interaction" owner cache, handing it and the channel
 * manager to the base scheduler. The constructor registers a cache listener, so each successful
 * load calls clientCacheChanged on the base class. Page start, stop and error callbacks go to the
 * base class first and then to an optional StateListener.
 */
package ashy.earl.demo.danmaku.scheduler;

import ashy.earl.torralix_page.normal.player.BasePageScheduler;
import ashy.earl.player.PlayError;
import app.cache2.CacheManager2;
import torralix.TorralixPlayList;
import app.rensavel.ChannelManager;
import app.monitor.LoaderListenerAdapter;

/**
 * interaction 对应的播单管理器
 */
public class DanmakuPageScheduler extends BasePageScheduler {
    /**
     * Null until setStateListener is called. Each callback checks for null, so none of them fails
     * without a listener. A second call replaces the first listener.
     */
    private StateListener stateListener;

    public DanmakuPageScheduler() {
        super(CacheManager2.getInstance().getOwnerCache("recommend_interaction"), "DanmakuPageScheduler", "Danmaku", ChannelManager.getInstance());
        // Each construction adds another listener to the same shared cache, and that listener
        // holds a reference to this scheduler through DanmakuPageScheduler.this.
        CacheManager2.getInstance().getOwnerCache("recommend_interaction").addListener(new LoaderListenerAdapter(){
            @Override
            public void onLoadSucceed(CacheManager2.ResourceSetLoad resourceSet) {
                DanmakuPageScheduler.this.clientCacheChanged();
            }
        });
    }

    @Override
    public void dumpPlayList(StringBuilder sb, String indent) {
        super.dumpPlayList(sb, indent);
    }

    @Override
    protected void onPageError(TorralixPlayList.PlayPage playPage, boolean recoverable, PlayError error) {
        // The base class handles the error before the listener hears of it, so the listener sees
        // the state that handling left.
        super.onPageError(playPage, recoverable, error);
        if (stateListener != null) {
            stateListener.onPageError(playPage, recoverable, error);
        }
    }

    @Override
    protected void onPageStart(TorralixPlayList.PlayPage playPage) {
        super.onPageStart(playPage);
        if (stateListener != null) {
            stateListener.onPageStart(playPage);
        }
    }

    @Override
    protected void onPageStop(TorralixPlayList.PlayPage playPage) {
        super.onPageStop(playPage);
        if (stateListener != null) {
            stateListener.onPageStop(playPage);
        }
    }

    /**
     * Holds only one listener. Passing null stops the forwarding.
     */
    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Callbacks arrive after the base scheduler has handled the same page event.
     */
    public interface StateListener {
        void onPageStart(TorralixPlayList.PlayPage playPage);

        void onPageStop(TorralixPlayList.PlayPage playPage);

        void onPageError(TorralixPlayList.PlayPage playPage, boolean recoverable, PlayError error);
    }
}
