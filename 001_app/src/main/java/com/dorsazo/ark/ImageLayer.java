/*
 * Shows one image file as a layer: Glide decodes the file, and a custom view draws part of the
 * bitmap into a scaled rectangle. computeFrame sets the destination rectangle. load chooses the
 * decode size, applies rotation and opacity from the spec and starts the request. The request
 * listener reports ready or error, while ScaledImageTarget hands the bitmap to the view together
 * with the same decode scale that load computed. detach clears the request.
 */
package com.dorsazo.ark;

import com.bumptech.glide.load.engine.GlideException;

import com.dorsazo.ark2.Box;
import com.dorsazo.ark2.RenderParams;
import com.dorsazo.ark2.RenderResources;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.request.RequestListener;

import com.dorsazo.player.base.app.AppContext;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;

class ImageLayer extends Layer {

    /**
     * Draws the clipRect region of the bitmap stretched into rect; nothing is drawn until
     * setBitmap runs.
     */
    public static class InnerImageView extends View {
        private final Box bounds;
        private final RectF rect = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Bitmap bitmap;
        private Rect clipRect;

        /**
         * Only outerBounds, the layer's clip box, is stored; it becomes the source region in
         * setBitmap.
         */
        public InnerImageView(Context ctx, Box innerBounds, Box outerBounds) {
            super(ctx);
            bounds = outerBounds;
        }

        /**
         * The source region is the whole bitmap when bounds is Box.ZERO, otherwise bounds times
         * scale. For example, bounds (10,20,100,50) at scale 0.5 gives Rect(5,10,55,35). The scale
         * is load's decode reduction, so the region follows the downscaled bitmap.
         */
        public void setBitmap(Bitmap bmp, float scale) {
            bitmap = bmp;
            if (bounds == Box.ZERO) {
                clipRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            } else {
                clipRect = new Rect((int)(bounds.x * scale),
                        (int)(bounds.y * scale),
                        (int)((bounds.x + bounds.width) * scale),
                        (int)((bounds.y + bounds.height) * scale));
            }
            invalidate();
        }

        public void setBounds(float x, float y, float w, float h) {
            rect.set(x, y, x + w, y + h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap == null) { return; }
            canvas.drawBitmap(bitmap, clipRect, rect, paint);
        }

        /**
         * Takes whatever size the parent offers.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    /**
     * Current Glide target, kept so detach can clear the request.
     */
    private ScaledImageTarget target;

    public ImageLayer(RenderParams param, RenderResources rsrc) {
        super("image", param, rsrc);
    }

    @Override
    protected InnerImageView createView(Context ctx) {
        return new InnerImageView(ctx, spec.box, spec.clip);
    }

    @Override
    void detach() {
        super.detach();
        // Clears the request through the application context and drops the target.
        if (target == null) { return; }
        Glide.with(AppContext.getContext()).clear(target);
        target = null;
    }

    @Override
    public void computeFrame(Context ctx, float scale) {
        // Returns early once getFrame no longer returns Box.ZERO, so view bounds are only set on
        // the first computation after a reset.
        if (getFrame() != Box.ZERO) { return; }
        super.computeFrame(ctx, scale);

        Box frame = spec.box;
        // When all four box fields equal 0xffffffff, the destination uses the aspect size. It uses
        // spec width and height instead when both aspect fields also equal 0xffffffff.
        if (frame.x == 0xffffffff && frame.y == 0xffffffff &&
                frame.height == 0xffffffff && frame.width == 0xffffffff) {
            if (spec.aspect.width == 0xffffffff && spec.aspect.height == 0xffffffff) {
                frame = new Box(0, 0, spec.width, spec.height);
            } else {
                frame = new Box(0, 0, spec.aspect.width, spec.aspect.height);
            }
        }

        // The destination rect is in view pixels: design units times scale.
        InnerImageView view = (InnerImageView)getView();
        view.setBounds( frame.x * scale, frame.y * scale,
                frame.width * scale, frame.height * scale);

    }

    @Override
    protected void load() {
        String imagePath = context.getImagePath(spec.image);
        InnerImageView view = (InnerImageView)getView();
        int w, h;
        // The decode size starts from the aspect size, or from spec width and height when both
        // aspect fields equal 0xffffffff. Each such aspect field is then replaced by its spec
        // value for the ratio below.
        float cw = spec.aspect.width, ch = spec.aspect.height;
        w = (int)cw;
        h = (int)ch;
        if (ch == 0xffffffff && cw == 0xffffffff) {
            w = (int)(spec.width);
            h = (int)(spec.height);
        }
        if (cw == 0xffffffff) {
            cw = spec.width;
        }
        if (ch == 0xffffffff) {
            ch = spec.height;
        }
        // A box smaller than the source shrinks the decode, using the larger box/source ratio so
        // the image still covers the box. For example, a 400x300 source into a 100x150 box gives
        // max(0.25, 0.5) = 0.5 and a 200x150 decode. A ratio of 1 or more keeps scale 1.
        float scale = 1;
        if (spec.box != Box.ZERO) {
            Box b = spec.box;
            scale = Math.max(b.width / cw, b.height / ch);
            if (scale < 1) {
                w = (int)(cw * scale);
                h = (int)(ch * scale);
            } else {
                scale = 1;
            }
        }

        //处理旋转角度
        if(spec.transform.entries.size() >0 && view != null){
            // Only rotation is taken from the affine matrix: matrix[1] is treated as the sine,
            // turned into degrees with asin, and pivoted on the view's top-left corner.
            float sinValue = spec.transform.affine.matrix[1];
            if(sinValue!= 0){
                view.setRotation((float)Math.toDegrees(Math.asin(sinValue)));
                view.setPivotX(0.0f);
                view.setPivotY(0.0f);
            }
        }


        //control opacity
        float opacityValue = spec.opacity;
        // An opacity of -1 leaves the view untouched, and 0 hides it while keeping its layout
        // space. Values below 1 become alpha, and values of 1 or more change nothing.
        if(opacityValue != -1 && view != null){
            if(opacityValue == 0.0) {
                view.setVisibility(View.INVISIBLE);
            } else if(opacityValue < 1){
                view.setAlpha(opacityValue);
            }
        }

        target = new ScaledImageTarget(view, scale);
        Glide.with(AppContext.getContext())
                .load(new File(imagePath))
                .override(w, h)
                .skipMemoryCache(true)
                .listener(new RequestListener() {

                    @Override
                    public boolean onLoadFailed(GlideException exc, Object imgRsrc, Target target, boolean first) {
                        // Once the shared resources are initialized, a failed load is reported as
                        // ready rather than as an error.
                        if (context.initialized) {
                            notifyReady();
                        } else {
                            notifyError(exc);
                        }
                        // Returning false lets Glide still call the target's own callbacks.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object imgRsrc, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        return handleReady((Drawable) imgRsrc, model, target, dataSource, isFirstResource);
                    }

                    public boolean handleReady(Drawable imgRsrc, Object model, Target target, DataSource dataSource, boolean first) {
                        // Ready is reported as the resource arrives; returning false lets the
                        // target's onResourceReady still put the bitmap on the view.
                        notifyReady();
                        return false;
                    }

                })
                .into(target);
    }



    /**
     * Passes the loaded bitmap and load's decode scale to the InnerImageView; a cleared or failed
     * load leaves the view as it was.
     */
    private static class ScaledImageTarget extends CustomViewTarget {
        private final float scale;
        public ScaledImageTarget(InnerImageView view, float r) { super(view); scale = r; }

        @Override
        public void onResourceReady(Object resource, Transition transition) {
            showDrawable((Drawable) resource, transition);
        }

        @Override
        protected void onResourceCleared(Drawable errorDrawable) { }

        @Override
        public void onLoadFailed(Drawable placeholder) {

        }

        public void showDrawable(Drawable resource, Transition transition) {
            // Assumes Glide delivers a BitmapDrawable for this request.
            BitmapDrawable bmpdr = (BitmapDrawable)resource;
            ((InnerImageView)view).setBitmap(bmpdr.getBitmap(), scale);
        }

    }

}
