package app.recommend.task;

import android.widget.FrameLayout;

import app.cache2.CacheManager;
import app.cover2.Section;
import ashy.earl.player_normal.items.SectionItem;

public class AlphaTemplatePlayItem extends SectionItem {
	AlphaTemplatePlayItem(Section section, CacheManager cacheManager, boolean shouldProbe, long delay) {
		super(section, cacheManager, shouldProbe, delay);
		// A section with delayed caching is ready to prepare at once, as in TemplateScheduler.
		if (section.isDelayedCache()) {
			onReady();
		}
	}

	// 准备阶段先隐藏，开始播放后再显示
	@Override
	protected void doPrepare(FrameLayout viewGroup) {
		super.doPrepare(viewGroup);
		getView2().setAlpha(0);
	}

	@Override
	protected void doStart() {
		super.doStart();
		getView2().setAlpha(1);
	}
}
