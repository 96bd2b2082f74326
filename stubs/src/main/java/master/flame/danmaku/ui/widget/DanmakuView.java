package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.AndroidDisplayer;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.ViewCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/*
 * Stand-in for DanmakuFlameMaster's DanmakuView (not served). Keeps the items of its timeline,
 * which starts at 0 on start() and advances with uptime on the main looper (one frame per 16 ms),
 * and draws the items showing at the current time: scrolling ones (type 1) move from the right
 * edge to past the left one over their duration, fixed ones (5 top, 4 bottom) stay centred. Each
 * item gets a line when it first shows: the first line whose last item has fully entered, else,
 * for a type whose overlapping is not prevented, line index modulo the context's maximum lines.
 * Items are measured and drawn through the context's cache stuffer (app view holders), or as text.
 */
public class DanmakuView extends View implements IDanmakuView {
    private static final long FRAME_MS = 16;

    private final Danmakus danmakus = new Danmakus();
    private final DanmakuTimer timer = new DanmakuTimer();
    private final AndroidDisplayer.DisplayerConfig displayerConfig = new AndroidDisplayer.DisplayerConfig();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BaseDanmaku, Integer> lines = new HashMap<>();
    private final TextPaint fpsPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private DanmakuContext context;
    private DrawHandler.Callback callback;
    private OnDanmakuClickListener clickListener;
    private boolean prepared;
    private boolean started;
    private boolean showFps;
    private boolean drawingCacheEnabled;
    private boolean hadItems;
    private float offsetX;
    private long baseUptime;
    private int frames;
    private long fpsStart;
    private int fps;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            timer.update(SystemClock.uptimeMillis() - baseUptime);
            if (callback != null) callback.updateTimer(timer);
            invalidate();
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        this.context = config;
        if (config.cacheStuffer instanceof ViewCacheStuffer) {
            ((ViewCacheStuffer<?>) config.cacheStuffer).setContext(config);
        }
        parser.setConfig(config);
        handler.post(() -> {
            IDanmakus parsed = parser.getDanmakus();
            if (parsed != null) {
                for (BaseDanmaku item : parsed.toList()) {
                    danmakus.addItem(item);
                }
            }
            prepared = true;
            if (callback != null) callback.prepared();
        });
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public void start() {
        if (started) return;
        started = true;
        baseUptime = SystemClock.uptimeMillis() - timer.currMillisecond;
        handler.post(frame);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(INVISIBLE);
    }

    @Override
    public void addDanmaku(BaseDanmaku item) {
        if (context != null && context.duplicateMergingEnabled && item.text != null) {
            long now = getCurrentTime();
            for (BaseDanmaku other : danmakus.toList()) {
                if (!other.isTimeOut(now) && item.text.toString().equals(String.valueOf(other.text))) {
                    return;
                }
            }
        }
        danmakus.addItem(item);
        postInvalidate();
    }

    @Override
    public void invalidateDanmaku(BaseDanmaku item, boolean remeasure) {
        if (remeasure) item.requestRemeasure = true;
        postInvalidate();
    }

    @Override
    public long getCurrentTime() {
        return started ? SystemClock.uptimeMillis() - baseUptime : timer.currMillisecond;
    }

    @Override
    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setOnDanmakuClickListener(OnDanmakuClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void showFPS(boolean show) {
        showFps = show;
    }

    @Override
    public void enableDanmakuDrawingCache(boolean enable) {
        drawingCacheEnabled = enable;
    }

    public boolean isDanmakuDrawingCacheEnabled() {
        return drawingCacheEnabled;
    }

    @Override
    public void setDrawOffsetX(float offset) {
        offsetX = offset;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void release() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        for (BaseDanmaku item : danmakus.toList()) {
            releaseItem(item);
        }
        lines.clear();
    }

    /** The items showing now. */
    public List<BaseDanmaku> getCurrentVisibleDanmakus() {
        long now = getCurrentTime();
        List<BaseDanmaku> visible = new ArrayList<>();
        for (BaseDanmaku item : danmakus.toList()) {
            if (item.isShownAt(now) && lines.containsKey(item)) visible.add(item);
        }
        return visible;
    }

    private void releaseItem(BaseDanmaku item) {
        danmakus.removeItem(item);
        lines.remove(item);
        if (context != null && context.cacheStuffer != null) {
            context.cacheStuffer.releaseResource(item);
            if (context.cacheStufferProxy != null) context.cacheStufferProxy.releaseResource(item);
        }
    }

    private void measure(BaseDanmaku item) {
        if (!item.requestRemeasure && item.paintWidth >= 0) return;
        TextPaint paint = displayerConfig.getPaint(item, context);
        BaseCacheStuffer stuffer = context.cacheStuffer;
        if (stuffer != null) {
            if (context.cacheStufferProxy != null) context.cacheStufferProxy.prepareDrawing(item, false);
            stuffer.prepare(item, false);
            stuffer.measure(item, paint, false);
        } else {
            CharSequence text = item.text != null ? item.text : "";
            item.paintWidth = paint.measureText(text, 0, text.length());
            item.paintHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
        }
        item.requestRemeasure = false;
    }

    /** The line for an item that shows for the first time, or -1 to wait. */
    private int pickLine(BaseDanmaku item, long now, int width) {
        Integer max = context.maximumLines.get(item.getType());
        int count = max != null && max > 0 ? max : Integer.MAX_VALUE;
        for (int line = 0; line < count && line < 64; line++) {
            boolean free = true;
            for (Map.Entry<BaseDanmaku, Integer> e : lines.entrySet()) {
                BaseDanmaku other = e.getKey();
                if (e.getValue() != line || !other.isShownAt(now)) continue;
                if (item.getType() != BaseDanmaku.TYPE_SCROLL_RL
                        || scrollLeft(other, now, width) + other.paintWidth > width) {
                    free = false;
                    break;
                }
            }
            if (free) return line;
        }
        if (Boolean.TRUE.equals(context.overlappingPrevented.get(item.getType()))) {
            return -1;
        }
        return count == Integer.MAX_VALUE ? 0 : item.index % count;
    }

    private static float scrollLeft(BaseDanmaku item, long now, int width) {
        float progress = (now - item.time) / (float) item.duration;
        return width - progress * (width + item.paintWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (context == null) return;
        long now = getCurrentTime();
        int width = getWidth();
        int height = getHeight();
        boolean any = false;
        for (BaseDanmaku item : danmakus.toList()) {
            if (item.isTimeOut(now)) {
                releaseItem(item);
                continue;
            }
            if (!item.isShownAt(now)) continue;
            measure(item);
            Integer line = lines.get(item);
            if (line == null) {
                int picked = pickLine(item, now, width);
                if (picked < 0) continue;
                line = picked;
                lines.put(item, line);
            }
            any = true;
            float left;
            float top;
            if (item.getType() == BaseDanmaku.TYPE_SCROLL_RL) {
                left = scrollLeft(item, now, width);
                top = line * item.paintHeight;
            } else if (item.getType() == BaseDanmaku.TYPE_FIX_BOTTOM) {
                left = (width - item.paintWidth) / 2;
                top = height - (line + 1) * item.paintHeight;
            } else {
                left = (width - item.paintWidth) / 2;
                top = line * item.paintHeight;
            }
            item.left = left + offsetX;
            item.lastDrawTime = now;
            item.top = top;
            if (context.cacheStuffer != null) {
                context.cacheStuffer.drawDanmaku(item, canvas, item.left, item.top, false, displayerConfig);
            } else {
                TextPaint paint = displayerConfig.getPaint(item, context);
                canvas.drawText(String.valueOf(item.text), item.left, item.top - paint.getFontMetrics().ascent, paint);
            }
            if (!item.shown) {
                item.shown = true;
                if (callback != null) callback.danmakuShown(item);
            }
        }
        if (hadItems && !any && callback != null) {
            callback.drawingFinished();
        }
        hadItems = any;
        if (showFps) {
            frames++;
            long uptime = SystemClock.uptimeMillis();
            if (uptime - fpsStart >= 1000) {
                fps = frames;
                frames = 0;
                fpsStart = uptime;
            }
            fpsPaint.setTextSize(30);
            canvas.drawText("fps " + fps, 10, height - 10, fpsPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickListener == null) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Danmakus hits = new Danmakus();
            for (BaseDanmaku item : getCurrentVisibleDanmakus()) {
                if (item.contains(event.getX(), event.getY())) hits.addItem(item);
            }
            if (!hits.isEmpty()) {
                if (clickListener.onDanmakuClick(hits)) return true;
            }
            return clickListener.onViewClick(this);
        }
        return true;
    }
}
