/*
 * A section play item that keeps its view invisible during preparation and makes it fully opaque
 * when started, over a transparent background, so nothing shows until playback begins.
 */
package app.player.recommend;

import android.widget.FrameLayout;

import app.cache2.CacheManager;
import app.cover2.Section;
import ashy.earl.player_normal.items.SectionItem;

public class FadingPlayItem extends SectionItem {
    FadingPlayItem(Section item, CacheManager cacheManager, boolean withView, long sys_t) {
        super(item, cacheManager, withView, sys_t);
        setTransparentBackground();
    }

    @Override
    protected void doPrepare(FrameLayout containerView) {
        super.doPrepare(containerView);
        getView2().setAlpha(0f);
    }

    @Override
    protected void doStart() {
        super.doStart();
        getView2().setAlpha(1f);
    }
}
