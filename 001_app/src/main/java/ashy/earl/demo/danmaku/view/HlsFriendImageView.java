/*
 * Shows a friend image for one danmaku item, then asks the danmaku view to redraw that item once
 * the image is in place. setUrl records each request by the data's timestamp. It then packs the
 * URL, the danmaku and the danmaku view into an ImageData and posts it as a message to a handler
 * on the main looper. Every constructor builds the same handler. It either loads the URL through
 * Glide into this view or shows the default friend image, then sets the friend background and
 * calls invalidateDanmaku on the stored danmaku. The timestamp map is the only state kept between
 * calls.
 */
package ashy.earl.demo.danmaku.view;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import ashy.earl.demo.danmaku.bean.HlsAddData;

import com.bumptech.glide.Glide;

import java.util.HashMap;

import resourceids.DrawableIds;

import com.dorsazo.player.base.app.AppContext;

import master.flame.danmaku.controller.IDanmakuView;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class HlsFriendImageView extends ImageView {

    /**
     * Message code used both to post a request and to remove pending ones, so it marks every image
     * request this view queues.
     */
    private final int MSG_IMG = 18;
    /**
     * Timestamps already requested, mapped to their image URL. Entries are only added, so each
     * timestamp is served at most once for the life of this view.
     */
    private final HashMap<Long, String> hashMap = new HashMap();
    /**
     * Bound to the main looper so the Glide request and the view changes run on the main thread,
     * whatever thread calls setUrl.
     */
    private final Handler handler;

    /**
     * Builds the message handler. The two other constructors create an identical one.
     */
    public HlsFriendImageView(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages with any other code are ignored.
                if (msg.what == MSG_IMG) {
                    final ImageData imageData = (ImageData) msg.obj;
                    final IDanmakuView danmakuView = imageData.danmakuView;
                    final BaseDanmaku danmaku = imageData.danmaku;
                    // setUrl always sets isWarning, so messages it posts take the Glide branch.
                    if (imageData.isWarning) {
                        // Glide resizes the image to 166 by 216 pixels and center-crops it,
                        // showing the placeholder until the load ends. Disk and memory caches are
                        // both bypassed, so each request fetches the URL again.
                        String uri = imageData.url;
                        //加载图片
                        Glide.with(AppContext.getContext())
                                .load(uri)
                                .override(166, 216)
                                .centerCrop()
                                .placeholder(DrawableIds.placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Returning false leaves the failure to Glide. No
                                        // background change or danmaku redraw happens on this
                                        // path.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // The background is set only once the image arrives, so it
                                        // is absent while the placeholder shows.
                                        setBackgroundResource(DrawableIds.friendBackground);
                                        setImageDrawable(drawable);
                                        // Asks the danmaku view to redraw this item so it picks up
                                        // the loaded image.
                                        danmakuView.invalidateDanmaku(danmaku, true);
                                        // Returning false lets Glide still put the drawable into
                                        // this view in its usual way.
                                        return false;
                                    }
                                })
                                .into(HlsFriendImageView.this);
                    } else {
                        // Fallback path: the built-in default image is shown at once and the
                        // danmaku is redrawn with no network load.
                        setBackgroundResource(DrawableIds.friendBackground);
                        setImageResource(DrawableIds.friendDefaultImage);
                        danmakuView.invalidateDanmaku(danmaku, true);
                    }

                }
            }
        };
    }

    /**
     * Queues an image load for one danmaku item. Example: calls with timestamp 1000 and then 2000,
     * both made before the main looper runs, each pass the duplicate check. removeMessages then
     * leaves only the 2000 request, while 1000 stays in the map and is never retried.
     */
    public void setUrl(HlsAddData hlsAddData, BaseDanmaku danmaku, IDanmakuView danmakuView) {
        // Returning before the map is touched means a call without a danmaku view does not block a
        // later call with the same timestamp.
        if (danmakuView == null) return;
        // A repeated timestamp is dropped even if its URL differs.
        if (hashMap.containsKey(hlsAddData.getTimestamp())) return;
        hashMap.put(hlsAddData.getTimestamp(), hlsAddData.getImgurl());
        ImageData imageData = new ImageData();
        imageData.url = hlsAddData.getImgurl();
        imageData.danmaku = danmaku;
        imageData.danmakuView = danmakuView;
        imageData.isWarning = true;
        // Removes any request still waiting in the queue, so only the latest one is handled.
        handler.removeMessages(MSG_IMG);
        handler.sendMessage(handler.obtainMessage(MSG_IMG, imageData));

    }

    /**
     * Carries one request from setUrl to the handler on the main thread.
     */
    private class ImageData {
        public String url;
        public Bitmap bitmap;
        public boolean isWarning;
        public BaseDanmaku danmaku;
        public IDanmakuView danmakuView;

    }

    public interface HlsFriendImageListener {
        void imgIsOk();
    }

    /**
     * Same handler as the one-argument constructor; this is the form used when the view is
     * inflated from XML.
     */
    public HlsFriendImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_IMG) {
                    final ImageData imageData = (ImageData) msg.obj;
                    final IDanmakuView danmakuView = imageData.danmakuView;
                    final BaseDanmaku danmaku = imageData.danmaku;
                    if (imageData.isWarning) {
                        String uri = imageData.url;
                        //加载图片
                        Glide.with(AppContext.getContext())
                                .load(uri)
                                .override(166, 216)
                                .centerCrop()
                                .placeholder(DrawableIds.placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        setBackgroundResource(DrawableIds.friendBackground);
                                        setImageDrawable(drawable);
                                        danmakuView.invalidateDanmaku(danmaku, true);
                                        return false;
                                    }
                                })
                                .into(HlsFriendImageView.this);
                    } else {
                        setBackgroundResource(DrawableIds.friendBackground);
                        setImageResource(DrawableIds.friendDefaultImage);
                        danmakuView.invalidateDanmaku(danmaku, true);
                    }

                }
            }
        };
    }

    /**
     * Same handler again, for inflation with a default style attribute.
     */
    public HlsFriendImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_IMG) {
                    final ImageData imageData = (ImageData) msg.obj;
                    final IDanmakuView danmakuView = imageData.danmakuView;
                    final BaseDanmaku danmaku = imageData.danmaku;
                    if (imageData.isWarning) {
                        String uri = imageData.url;
                        //加载图片
                        Glide.with(AppContext.getContext())
                                .load(uri)
                                .override(166, 216)
                                .centerCrop()
                                .placeholder(DrawableIds.placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        setBackgroundResource(DrawableIds.friendBackground);
                                        setImageDrawable(drawable);
                                        danmakuView.invalidateDanmaku(danmaku, true);
                                        return false;
                                    }
                                })
                                .into(HlsFriendImageView.this);
                    } else {
                        setBackgroundResource(DrawableIds.friendBackground);
                        setImageResource(DrawableIds.friendDefaultImage);
                        danmakuView.invalidateDanmaku(danmaku, true);
                    }

                }
            }
        };
    }
}
