/*
 * Hosts a tree of layers built from RenderResources inside an Android view group, scales it to fit
 * the view, and starts transition runners once the root reports ready. setContent builds the root
 * RegionLayer, adds its view and calls prepare with the internal layerListener. The first onReady
 * from that root goes to createOverlays, which either starts one TransitionRunner per animation
 * or, when there are no animations, passes ready on to the caller. onMeasure derives scale from
 * the view size and the root's design size and then computes frames, and onLayout places the
 * layers.
 */
package com.dorsazo.ark;

import com.dorsazo.ark2.Animation2;
import com.dorsazo.ark2.RenderResources;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ArkView extends ViewGroup {
    private RenderResources content;
    private float scale = 1;
    private RegionLayer rootLayer;
    private Layer.LayerListener listener; // 自己想要的错误通知

    public ArkView(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Raw list of TransitionRunner objects whose start returned true; clearOverlays and pause cast
     * each entry back.
     */
    private List overlays = new ArrayList();
    /**
     * Starts true, so the first onReady from the root builds the overlays instead of reaching the
     * caller. setContent sets it back to true for each new root; other ready events go straight to the caller.
     */
    private boolean rebuildPending = true;

    /**
     * Runs only for the first ready event after setContent. That event was taken by
     * rebuildPending, so with no animations the caller gets onReady(rootLayer) here. With
     * animations the caller is not notified here; each runner whose start succeeds is kept for
     * later cancel or scheduleAll.
     */
    private void createOverlays() {
        if (content.animation.isEmpty()) {
            layerListener.onReady(rootLayer);
            return;
        }

        for (Animation2 anim : content.animation) {
            TransitionRunner runner = TransitionRunner.createRunner(anim);
            if (runner != null) {
                if (runner.start(rootLayer, content, this)) {
                    overlays.add(runner);
                }
            }
        }
    }

    /**
     * Cancels each started runner and empties the list so the next root starts with none.
     */
    public void clearOverlays() {
        if (overlays.isEmpty()) { return; }
        for (Object obj : overlays) {
            ((TransitionRunner) obj).cancel();
        }
        overlays.clear();
    }

    public RenderResources getContent() { return content; }
    public float getScale() { return scale; }

    /**
     * Runners stop before the root detaches; the root reference itself is kept.
     */
    public void release() {
        clearOverlays();
        if (rootLayer != null) {
            rootLayer.detach();
        }
    }

    // 初始化数据resouses
    public void setContent(RenderResources rsrc, Layer.LayerListener l) {
        content = rsrc;
        listener = l;
        // Tears down the previous root: drops its view, unlinks it so its resetFrame no longer
        // calls requestLayout on this view, and cancels its runners.
        if (rootLayer != null) {
            removeAllViews();
            rootLayer.setParentView(null);
            clearOverlays();
        }

        // A failure while building the tree goes straight to l with a null layer and leaves no
        // root, so measure and layout fall back to doing nothing.
        try {
            rootLayer = (RegionLayer) Layer.create(rsrc.root.entry, rsrc);
        } catch (Throwable err) {
            l.onError(null, err);
            rootLayer = null;
            return;
        }

        if (rootLayer == null) {
            return;
        }

        rootLayer.setParentView(this);
        addView(rootLayer.ensureView(this.getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Must be set before prepare so the new root's first onReady is routed to createOverlays.
        rebuildPending = true;
        rootLayer.prepare(layerListener);
        this.requestLayout();
    }

    public void pause() {
        if (rootLayer != null) {
            rootLayer.onDetach();
        }

        if (overlays.isEmpty()) { return; }
        for (Object obj : overlays) {
            ((TransitionRunner)obj).scheduleAll();
        }
    }

    /**
     * Errors pass through to the caller's listener only when one has been set.
     */
    private final Layer.LayerListener layerListener = new Layer.LayerListener() {
        @Override
        public void onError(Layer layer, Throwable err) {
            if (listener != null) {
                listener.onError(layer, err);
            }
        }

        @Override
        public void onReady(Layer layer) {
            if (rebuildPending) {
                rebuildPending = false;
                createOverlays();
            } else if (listener != null) {
                listener.onReady(layer);
            }
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (rootLayer == null) { return; }
        rootLayer.layout(this.getContext(), rootLayer.getFrame());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (content != null && rootLayer != null) {

            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // Fits the design size into the view while keeping its aspect ratio. For a 540x960
            // design, a 1080x1920 view gives min(2, 2) = 2 and a 1080x1000 view gives min(2, 1.04)
            // = 1.04.
            scale = Math.min((float) w / content.root.width, (float) h / content.root.height);
            try {
                rootLayer.computeFrame(this.getContext(), scale);
            } catch (Throwable err) {
                removeAllViews();
                rootLayer.setParentView(null);
                rootLayer.detach();
                clearOverlays();
                rootLayer = null;
                if (layerListener != null) {
                    layerListener.onError(null, err);
                }
            }
            setMeasuredDimension(w, h);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
