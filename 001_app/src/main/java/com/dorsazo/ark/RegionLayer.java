/*
 * Groups child layers into one layer backed by a plain view group, and combines their loading,
 * framing and layout. The constructor builds children from the spec, and load prepares each child
 * with childListener. That listener marks the region ready once every child is loaded and the
 * region has no error. computeFrame sizes the region to the union of child frames or to the clip
 * path, keeping the top-left as an offset that layout subtracts from each child.
 */
package com.dorsazo.ark;

import com.dorsazo.ark2.Box;
import com.dorsazo.ark2.ClipPath;
import com.dorsazo.ark2.Point;
import com.dorsazo.ark2.RenderParams;
import com.dorsazo.ark2.RenderResources;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RegionLayer extends Layer {
    /**
     * onMeasure and onLayout are empty; placement comes from RegionLayer.layout instead.
     */
    public static class InnerRegion extends ViewGroup {
        public InnerRegion(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) { }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { }
    }

    /**
     * Raw list of Layer; stays null when the spec had no children and none was added.
     */
    private List children;
    /**
     * Any child error marks this region failed through notifyError.
     */
    private final LayerListener childListener = new LayerListener() {
        @Override
        public void onError(Layer layer, Throwable err) {
            if (children == null) { return; }
            notifyError(err);
        }

        @Override
        public void onReady(Layer layer) {
            if (children == null) {
                return;
            }
            // A failed region stays failed; otherwise the last child to finish loading completes
            // the region.
            if (getError() != null) { return; }
            for (Layer child : (List<Layer>)children) {
                if (!child.isLoaded()) {
                    return;
                }
            }
            notifyReady();
        }
    };

    private ArkView parentView;
    private float offsetX, offsetY;
    private boolean loadRequested;

    public RegionLayer(RenderParams param, RenderResources rsrc) {
        super("region", param, rsrc);
        // Children for which create returns null are skipped.
        if (param.children.isEmpty()) {
            return;
        }
        children = new ArrayList();
        for (RenderParams child : param.children) {
            Layer layer = create(child, rsrc);
            if (layer == null) { continue; }
            this.addChild(layer);
        }
    }

    /**
     * Calls clearLoaded on this region and on each RegionLayer ancestor up the chain.
     */
    private void relayout() {
        clearLoaded();
        Layer p = this.getParent();
        if (p instanceof RegionLayer) {
            ((RegionLayer)p).relayout();
        }
    }

    @Override
    void resetFrame() {
        // Nothing happens without a pending frame; a region attached to an ArkView asks it to
        // re-measure instead of resetting itself.
        if (getPendingFrame() == Box.ZERO) { return; }
        if (parentView != null) {
            parentView.requestLayout();
        } else {
            super.resetFrame();
        }
    }

    @Override
    public void onDetach() {
        if (children == null || children.isEmpty()) { return; }
        for (Layer child : (List<Layer>)children) {
            child.onDetach();
        }
    }

    public void addChild(Layer child) {
        if (children == null) {
            children = new ArrayList();
        }
        insertChild(child, children.size());
    }

    /**
     * The child is linked first, and the view, reload and frame steps run only once this region
     * has a view. A loaded region is unmarked, and if load already ran the child is prepared now
     * so its ready reaches childListener.
     */
    public void insertChild(Layer child, int index) {
        children.add(index, child);
        child.attachTo(this);

        InnerRegion v = (InnerRegion) getView();
        if (v == null) { return; }
        v.addView(child.ensureView(v.getContext()), index);
        if (isLoaded()) {
            relayout();
        }
        if (loadRequested) {
            child.prepare(childListener);
        }
        resetFrame();
    }

    public int indexOfChild(Layer child) {
        return children.indexOf(child);
    }

    @Override
    protected InnerRegion createView(Context ctx) {
        InnerRegion vg = new InnerRegion(ctx);
        if (children != null) {
            // Views are added in list order, matching the indices insertChild uses.
            for (Layer child : (List<Layer>)children) {
                vg.addView(child.ensureView(ctx));
            }
        }
        return vg;
    }

    public void removeChild(Layer child) {
        // Unknown children are ignored; the child is detached before its view is removed.
        if (!children.remove(child)) {
            return;
        }
        resetFrame();
        child.detach();
        InnerRegion v = (InnerRegion) getView();
        View childView = child.getView();
        if (v == null || childView == null) { return; }
        v.removeView(childView);
    }

    public void setParentView(ArkView v) {
        parentView = v;
    }

    @Override
    void detach() {
        super.detach();
        if (children == null) { return; }
        for (Layer child : (List<Layer>)children) {
            child.detach();
        }
        children.clear();
    }

    /**
     * Depth-first search by data id, checking this region first; the first match wins.
     */
    @Override
    public Layer findLayer(String name) {
        if (spec.data.id.equals(name)) { return this; }
        if (children == null || children.isEmpty()) {
            return null;
        }
        for (Layer child : (List<Layer>)children) {
            Layer ret = child.findLayer(name);
            if (ret != null) { return ret; }
        }
        return null;
    }

    @Override
    public void layout(Context ctx, Box frame) {
        super.layout(ctx, frame);
        if (children == null) { return; }
        // Without an offset children keep their frames; otherwise they move into this region's
        // coordinates, e.g. a child at (150,80) in a region starting at (100,50) is laid out at
        // (50,30).
        if (offsetX == 0 && offsetY == 0) {
            for (Layer child : (List<Layer>)children) {
                child.layout(ctx, child.getFrame());
            }
            return;
        }

        for (Layer child : (List<Layer>)children) {
            Box cbox = child.getFrame();
            child.layout(ctx, new Box(cbox.x - offsetX, cbox.y - offsetY, cbox.width, cbox.height));
        }
    }

    @Override
    public void computeFrame(Context ctx, float scale) {
        super.computeFrame(ctx, scale);
        if (children == null) { return; }

        // The box starts as the union of the child frames, each computed first.
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE;
        float r = Float.MIN_VALUE, b = Float.MIN_VALUE;
        for (Layer child : (List<Layer>)children) {
            child.computeFrame(ctx, scale);
            Box cbox = child.getFrame();
            if (cbox.x < l) { l = cbox.x; }
            if (cbox.y < t) { t = cbox.y; }
            if ((cbox.x + cbox.width) > r) { r = cbox.x + cbox.width; }
            if ((cbox.y + cbox.height) > b) { b = cbox.y + cbox.height; }
        }

        // A clip path overrides the union: its first point is the top-left and its third the
        // bottom-right, so it needs at least three points. Points
        // (10,10),(110,10),(110,60),(10,60) at scale 2 give the frame (20,20,200,100).
        if (!spec.clipPath.isEmpty()) {
            ClipPath clip = spec.clipPath.get(0);
            if (!clip.points.isEmpty()) {
                Point pt = clip.points.get(0);
                l = pt.x * scale;
                t = pt.y * scale;
                pt = clip.points.get(2);
                r = pt.x * scale;
                b = pt.y * scale;
            }
        }
        // When no child moved them, left and top fall back to 0.
        if (l == Float.MAX_VALUE) { l = 0; }
        if (t == Float.MAX_VALUE) { t = 0; }
        offsetX = l;
        offsetY = t;
        setFrame(l, t, r - l, b - t);
    }

    @Override
    protected void load() {
        // Recorded so children inserted later are prepared at once; a region without children is
        // ready immediately.
        loadRequested = true;
        if (children == null || children.isEmpty()) {
            notifyReady();
            return;
        }

        for (Layer child : (List<Layer>)children) {
            child.prepare(childListener);
        }
    }
}
