package master.flame.danmaku.danmaku.model.android;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/*
 * Stand-in for DanmakuFlameMaster (not served): the paints items are drawn with.
 */
public class AndroidDisplayer {

    public static class DisplayerConfig {
        private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        /** The text paint for an item under the context's style, boldness and text scale. */
        public TextPaint getPaint(BaseDanmaku danmaku, DanmakuContext context) {
            paint.setColor(danmaku.textColor);
            paint.setTextSize((danmaku.textSize > 0 ? danmaku.textSize : 25f) * context.scaleTextSize);
            paint.setTypeface(context.danmakuBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            if (context.danmakuStyle == DanmakuContext.DANMAKU_STYLE_STROKEN) {
                paint.setStrokeWidth(context.styleValue);
            } else if (context.danmakuStyle == DanmakuContext.DANMAKU_STYLE_SHADOW) {
                paint.setShadowLayer(context.styleValue, 0, 0, danmaku.textShadowColor);
            } else {
                paint.clearShadowLayer();
            }
            return paint;
        }
    }
}
