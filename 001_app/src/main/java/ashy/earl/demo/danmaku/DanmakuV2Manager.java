package ashy.earl.demo.danmaku;

import android.widget.FrameLayout;

import app.resource.ResourceKey;

import ashy.earl.demo.danmaku.api.DanmakuDataHelper;
import ashy.earl.demo.danmaku.scheduler.DanmakuLottiePageScheduler;
import ashy.earl.demo.danmaku.scheduler.DanmakuPageScheduler;
import ashy.earl.demo.danmaku.view.DanmakuFrameLayout;
import ashy.earl.player_normal.data.LottieTask;

import com.dorsazo.player.base.app.AppBase;

import java.util.ArrayList;

/**
 * Danmaku v2: its page scheduler heads the "normal" page player, its lottie page scheduler the
 * "cover" one; the lottie task its data helper loads fills the lottie scheduler, and the danmaku
 * views live in the play activity's danmaku container.
 */
public class DanmakuV2Manager extends AppBase {
    private static DanmakuV2Manager instance;

    private final DanmakuFrameLayout danmakuLayout = new DanmakuFrameLayout();
    private final DanmakuPageScheduler pageScheduler = new DanmakuPageScheduler();
    private final DanmakuDataHelper dataHelper = new DanmakuDataHelper(new DanmakuDataHelper.DataListener() {
        @Override
        public void onLottieTaskChanged(LottieTask task) {
            lottieScheduler.setContents(task == null
                    ? new ArrayList<ResourceKey>() : new ArrayList<ResourceKey>(task.contents));
        }

        @Override
        public void onCacheChanged() {
            lottieScheduler.clientCacheChanged();
        }
    });
    private final DanmakuLottiePageScheduler lottieScheduler =
            new DanmakuLottiePageScheduler(dataHelper.cacheClient());

    public static synchronized DanmakuV2Manager get() {
        if (instance == null) {
            instance = new DanmakuV2Manager();
        }
        return instance;
    }

    @Override
    public void start() {
        dataHelper.start();
        initAfter(dataHelper);
    }

    @Override
    protected void init() {
        markInited();
    }

    public DanmakuPageScheduler getDanmakuPageScheduler() {
        return pageScheduler;
    }

    public DanmakuLottiePageScheduler danmakuLottiePageScheduler() {
        return lottieScheduler;
    }

    public void initView(FrameLayout container) {
        danmakuLayout.initView(container);
    }

    public void stopLottieView() {
        danmakuLayout.stopLottieView();
    }
}
