package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.View;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/*
 * Stand-in for DanmakuFlameMaster (not served): items drawn through an app view holder, one
 * holder per item type, bound again before each measure and draw.
 */
public abstract class ViewCacheStuffer<VH extends ViewCacheStuffer.ViewHolder> extends BaseCacheStuffer {

    public abstract static class ViewHolder {
        protected final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public void measure(int widthMeasureSpec, int heightMeasureSpec) {
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        public int getMeasureWidth() {
            return itemView.getMeasuredWidth();
        }

        public int getMeasureHeight() {
            return itemView.getMeasuredHeight();
        }

        public void layout(int l, int t, int r, int b) {
            itemView.layout(l, t, r, b);
        }

        public void draw(Canvas canvas, AndroidDisplayer.DisplayerConfig displayerConfig) {
            itemView.draw(canvas);
        }
    }

    private final SparseArray<VH> holders = new SparseArray<>();

    public abstract VH onCreateViewHolder(int viewType);

    public abstract void onBindViewHolder(int viewType, VH viewHolder, BaseDanmaku danmaku,
                                          AndroidDisplayer.DisplayerConfig displayerConfig, TextPaint paint);

    public int getItemViewType(int position, BaseDanmaku danmaku) {
        return 0;
    }

    private VH holderFor(BaseDanmaku danmaku) {
        int type = getItemViewType(danmaku.index, danmaku);
        VH holder = holders.get(type);
        if (holder == null) {
            holder = onCreateViewHolder(type);
            holders.put(type, holder);
        }
        return holder;
    }

    @Override
    public void measure(BaseDanmaku danmaku, TextPaint paint, boolean fromWorkerThread) {
        int type = getItemViewType(danmaku.index, danmaku);
        VH holder = holderFor(danmaku);
        onBindViewHolder(type, holder, danmaku, null, paint);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        holder.measure(spec, spec);
        holder.layout(0, 0, holder.getMeasureWidth(), holder.getMeasureHeight());
        danmaku.paintWidth = holder.getMeasureWidth();
        danmaku.paintHeight = holder.getMeasureHeight();
    }

    @Override
    public void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top,
                            boolean fromWorkerThread, AndroidDisplayer.DisplayerConfig displayerConfig) {
        int type = getItemViewType(danmaku.index, danmaku);
        VH holder = holderFor(danmaku);
        TextPaint paint = displayerConfig != null ? displayerConfig.getPaint(danmaku, currentContext) : null;
        onBindViewHolder(type, holder, danmaku, displayerConfig, paint);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        holder.measure(spec, spec);
        holder.layout(0, 0, holder.getMeasureWidth(), holder.getMeasureHeight());
        int save = canvas.save();
        canvas.translate(left, top);
        holder.draw(canvas, displayerConfig);
        canvas.restoreToCount(save);
    }

    private DanmakuContext currentContext = DanmakuContext.create();

    /** The context the paints follow; DanmakuView sets it in prepare. */
    public void setContext(DanmakuContext context) {
        currentContext = context;
    }
}
