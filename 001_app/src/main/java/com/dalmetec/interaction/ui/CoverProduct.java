/*
 * Shows a full-screen product showcase: it inflates its layout, places a web page behind it and,
 * once the page finishes loading, runs an endless animation cycle that shows each product from the
 * recommendation data in turn. Control moves through chained callbacks. The rotate button's intro
 * animation starts the first item, and each item's fade-in ends by posting a rotation message to
 * the main-thread handler. That message fades the item out, turns the rings and advances to the
 * next item. Product images load through Glide, whose listener adds a mirrored reflection, while
 * the user's avatar loads through Glide for web URLs or a worker-thread decode for local files.
 */
package com.dalmetec.interaction.ui;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsazo.player.base.app.AppContext;

import ashy.earl.common.task.MethodTask;

import app.task.AsyncCallback;
import app.download.TaskFactory;
import app.task.ErrorArgs;
import app.task.EventArgs;

import com.bumptech.glide.Glide;
import com.dalmetec.interaction.widget.EarlImageButton;

import app.interactive.InteractiveContents;

import app.recommend2.RecommendInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import device.DeviceCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.Logger2;

import app.recommend.DrawableIds;
import app.recommend.LayoutIds;
import app.recommend.ViewIds;

import app.util3.SystemUtils;

import app.webview.WebViewHost;


public class CoverProduct extends FrameLayout implements View.OnClickListener {

    /**
     * Message codes for the main-thread handler: MSG_PULSE starts the second ring's pulse,
     * MSG_ROTATION runs one fade-out and rotation step, and MSG_PEOPLE carries a face count in
     * arg1.
     */
    private static final int MSG_PULSE = 273;
    private static final int MSG_ROTATION = 274;
    private static final int MSG_PEOPLE = 275;

    private Context context;
    private Handler handler;

    private WebViewHost webView;
    private TextView nameText;
    private TextView titleText;
    private TextView subtitleText;
    private TextView peopleCountText;
    private FrameLayout leftFrame;
    private FrameLayout rightFrame;
    private CoverEventListener eventListener;
    /**
     * The product whose image was last loaded by showNextItem; onClick reads it.
     */
    private InteractiveContents.ProData currentItem;
    /**
     * Raw list filled from RecommendInfo.resources; each element is cast to
     * InteractiveContents.ProData when shown, so elements of any other type would throw there.
     */
    private List itemList = new ArrayList();
    /**
     * Position in itemList of the item being shown; advanceItem moves it forward and wraps it.
     */
    private int currentIndex = 0;
    private ImageView productImage;
    private EarlImageButton storeButton;
    private CircleImageView avatarImage;
    private ImageView invertedImage;
    private ImageView rotateImage;
    private ImageView ringOne;
    private ImageView ringTwo;
    private ImageView bottomImage;
    private ImageView genderIcon;
    private LinearLayout container;
    private RecommendInfo productData;
    /**
     * Start and end angles of the next turn of the button and rings, both stepped by rotationStep
     * in runRotationCycle.
     */
    private int rotationAngle = 0;
    private int rotationStep = 90;
    private int rotationTarget = 90;

    /**
     * Receives the worker result: invoke unpacks a Bitmap and an error from the ErrorArgs and
     * hands them to setAvatarBitmap on the bound instance.
     */
    private static final AsyncCallback obtainBitmapCallback = new AsyncCallback(
            CoverProduct.class,
            "obtainBitmap")
    {
        @Override
        public Object invoke(Object target, EventArgs params)
        {
            return applyAvatar((CoverProduct) target, (ErrorArgs) params);
        }

        private Void applyAvatar(CoverProduct instance, ErrorArgs errorArgs)
        {
            Bitmap bitmap=(Bitmap)errorArgs.first;
            RuntimeException e=(RuntimeException)errorArgs.second;

            instance.setAvatarBitmap(bitmap, e);
            return null;
        }
    };

    /**
     * Runs on the worker loop: the ErrorArgs carry the avatar File first, and the decoded Bitmap
     * is returned as this task's result.
     */
    private static final AsyncCallback coverFileBitmapCallback = new AsyncCallback(
            CoverProduct.class,
            "coverImageFileToBitmap")
    {
        @Override
        public Object invoke(Object target, EventArgs params)
        {
            return loadBitmap((CoverProduct) target, (ErrorArgs) params);
        }

        private Bitmap loadBitmap(CoverProduct instance, ErrorArgs errorArgs)
        {
            File file=(File)errorArgs.first;
            RuntimeException e=(RuntimeException)errorArgs.second;

            return instance.loadBitmapFromFile(file, e);
        }
    };

    /**
     * Receives numeric events from this view; the only code sent here is 1112, when the web page
     * finishes loading.
     */
    public interface CoverEventListener {
        void onEvent(int event);
    }

    /**
     * Runs on the main looper; returning false lets Handler fall back to its own handleMessage,
     * which does nothing for a plain Handler.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_ROTATION:
                    runRotationCycle();
                    break;
                case MSG_PULSE:
                    ringTwo.startAnimation(createPulseAnimation());
                    break;
                case MSG_PEOPLE:
                    // Same rules as setFaceNumChange: 3 or more faces show both side frames, 1 or
                    // fewer hide them, and exactly 2 leaves them as they are.
                    int numbers = message.arg1;

                    if (numbers >= 3) {
                        if (rightFrame != null) rightFrame.setVisibility(VISIBLE);
                        if (leftFrame != null) leftFrame.setVisibility(VISIBLE);
                    } else if (numbers <= 1) {
                        if (leftFrame != null) leftFrame.setVisibility(INVISIBLE);
                        if (rightFrame != null) rightFrame.setVisibility(INVISIBLE);
                    }

                    if (peopleCountText != null && numbers > 0) {
                        Log.d("CustomLayout", "handleMessage() MSG_PEOPLE: " + numbers);
                        String ageStr = "识别到\n " + numbers + " 人";
                        Spannable spannableString = new SpannableString(ageStr);
                        //设置字体大小 (绝对值,单位：像素)
                        AbsoluteSizeSpan ageSpan = new AbsoluteSizeSpan(65);
                        // The span covers indices 4 and 5, the space after the line break and the
                        // first digit, so for a count of 7 the 7 is drawn at 65 pixels.
                        spannableString.setSpan(ageSpan, 4, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        peopleCountText.setText(spannableString);
                    }
                    break;
                default:
                    break;
            }

            return false;
        }
    };

    /**
     * Data is stored before inflation because setProductData touches no views; the handler is
     * bound to the main looper so posted messages run on the UI thread.
     */
    public CoverProduct(Context context, RecommendInfo productData, CoverEventListener listener) {
        super(context);
        this.context = context;
        setProductData(productData);
        this.eventListener = listener;
        handler = new Handler(Looper.getMainLooper(), handlerCallback);

        int layoutId = LayoutIds.coverProduct;
        // Inflating with this view as root attaches the layout's children directly, so
        // findViewById in bindViews can reach them.
        View.inflate(context, layoutId, this);
        initWebView();
    }

    /**
     * Removing the queued messages and nulling handler ends the item cycle, since the animation
     * callbacks post MSG_ROTATION and MSG_PULSE only while handler is non-null.
     */
    public void release() {
        if (handler != null) {
            handler.removeMessages(MSG_ROTATION);
            handler.removeMessages(MSG_PULSE);
            handler.removeMessages(MSG_PEOPLE);
            handler = null;
        }

        clearAnimations();

        if (productData != null) {
            productData = null;
        }
    }

    /**
     * Stops the infinitely repeating pulse animations on both rings; rotation animators are left
     * alone.
     */
    private void clearAnimations() {
        if (ringTwo != null) ringTwo.clearAnimation();
        if (ringOne != null) ringOne.clearAnimation();
    }

    private void hideCircle() {
        // Calls a function defined by the loaded asset page; it is invoked once the web host
        // reports its layout is done.
        webView.loadUrl("javascript:window.hideCircle()");
    }

    private void initWebView() {
        // The web host is created only once; later calls reuse it and only reload the page.
        if (webView == null) {
            webView = DeviceCheck.createWebViewHost(context);
            webView.setListener(new WebViewHost.WebListenerAdapter() {
                @Override
                public void onLayoutDone(WebViewHost w) {
                    hideCircle();
                }

                // Page finish starts the whole visible sequence: listener event, container fade-in,
                // user info, then the rotate button. The button's animation end drives the item
                // cycle.
                @Override
                public void onPageFinished(WebViewHost w) {
                    if (eventListener != null) {
                        eventListener.onEvent(1112);
                    }

                    fadeInContainer();

                    if (productData != null) {
                        RecommendInfo.UserInfo2 stayData = productData.user;
                        setStayUserData(stayData);
                    }

                    showRotateButton();
                }
            });
            webView.setDesignSize(1920, 1080);
            // Added at index 0 so the web view sits behind the inflated layout and fills the whole
            // frame.
            this.addView(webView.getWebView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }

        webView.resumeTimers();

        TextView people = (TextView) findViewById(ViewIds.peopleText);

        // Orientation comes from screen size: wider than tall picks the landscape page and centres
        // the people text; otherwise the portrait page loads with the text right-aligned.
        if (isLandscape()) {
            people.setGravity(Gravity.CENTER);
            webView.loadUrl("file:///android_asset/meteors_heng/index.html");
        } else {
            people.setGravity(Gravity.RIGHT);
            webView.loadUrl("file:///android_asset/meteors_shu/index.html");
        }

        // bindViews must have run before onPageFinished, because that callback uses container,
        // rotateImage and the text views.
        bindViews();
    }

    private void bindViews() {
        container = (LinearLayout) findViewById(ViewIds.container);

        storeButton = (EarlImageButton) findViewById(ViewIds.storeButton);
        storeButton.setOnClickListener(this);

        productImage = (ImageView) findViewById(ViewIds.productImage);
        rotateImage = (ImageView) findViewById(ViewIds.rotateImage);
        rotateImage.setOnClickListener(this);
        ringOne = (ImageView) findViewById(ViewIds.ringOne);
        ringTwo = (ImageView) findViewById(ViewIds.ringTwo);
        invertedImage = (ImageView) findViewById(ViewIds.invertedImage);
        bottomImage = (ImageView) findViewById(ViewIds.bottomImage);
        titleText = (TextView) findViewById(ViewIds.titleText);
        subtitleText = (TextView) findViewById(ViewIds.subtitleText);
        peopleCountText = (TextView) findViewById(ViewIds.peopleCountText);
        avatarImage = (CircleImageView) findViewById(ViewIds.avatarImage);
        nameText = (TextView) findViewById(ViewIds.nameText);
        genderIcon = (ImageView) findViewById(ViewIds.genderIcon);

        leftFrame = (FrameLayout) findViewById(ViewIds.leftFrame);
        // The two side frames keep fixed partial transparency, 0.2 and 0.5; the face-count code
        // only toggles their visibility.
        leftFrame.setAlpha(0.2f);

        rightFrame = (FrameLayout) findViewById(ViewIds.rightFrame);
        rightFrame.setAlpha(0.5f);
    }

    /**
     * Fades the content container in from fully transparent over 2 s, drawn on top during the
     * animation by ZORDER_TOP.
     */
    private void fadeInContainer() {
        Animation alpha = new AlphaAnimation(0f, 1.0f);
        alpha.setDuration(2000);
        alpha.setZAdjustment(Animation.ZORDER_TOP);
        container.startAnimation(alpha);
        container.setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes the number of detected faces. Example: 4 shows both side frames and writes 4 into the
     * text; 2 leaves the frames unchanged but updates the text; 0 hides the frames and leaves the
     * text untouched.
     */
    public void setFaceNumChange(int count) {

        if (count >= 3) {
            if (rightFrame != null) rightFrame.setVisibility(VISIBLE);
            if (leftFrame != null) leftFrame.setVisibility(VISIBLE);
        } else if (count <= 1) {
            if (leftFrame != null) leftFrame.setVisibility(INVISIBLE);
            if (rightFrame != null) rightFrame.setVisibility(INVISIBLE);
        }

        if (peopleCountText != null && count > 0) {
            String ageStr = "识别到\n " + count + " 人";
            Spannable spannableString = new SpannableString(ageStr);
            //设置字体大小 (绝对值,单位：像素)
            AbsoluteSizeSpan ageSpan = new AbsoluteSizeSpan(65);
            spannableString.setSpan(ageSpan, 4, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            peopleCountText.setText(spannableString);
        }
    }

    /**
     * Null data is logged and ignored, as is data equal to the current one. New data replaces
     * productData, but its resources are appended to itemList, so items from earlier data stay in
     * the rotation.
     */
    public void setProductData(RecommendInfo data) {
        if (data == null) {
            Logger2.debugFormat("recommend", "%s~ recommend info null", "CustomLayout");
            return;
        }

        if (!data.equals(productData)) {
            productData = data;

            List resources = data.resources;

            if (resources != null && resources.size() > 0) {
                itemList.addAll(resources);
            }
        }
    }

    private void showRotateButton() {
        // Intro for the rotate button: it turns from rotationAngle to rotationTarget, 0 to 90 on
        // the first run, while scaling up from nothing over 1 s.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(rotateImage, "rotation", rotationAngle, rotationTarget);
        rotate.setDuration(1000);

        ObjectAnimator originalScaleX = ObjectAnimator.ofFloat(rotateImage, "scaleX", 0, 1f);
        ObjectAnimator originalScaleY = ObjectAnimator.ofFloat(rotateImage, "scaleY", 0, 1f);

        rotateImage.setVisibility(VISIBLE);
        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(rotate, originalScaleX, originalScaleY);
        animatorSet1.start();

        animatorSet1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showBottomImage();
                showNextItem();
                startPulse();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * The first ring pulses at once and the second 600 ms later via MSG_PULSE, so the two rings
     * run out of phase; any pending pulse message is removed first so only one is queued.
     */
    private void startPulse() {
        ringOne.setVisibility(VISIBLE);
        ringTwo.setVisibility(VISIBLE);
        ringOne.startAnimation(createPulseAnimation());

        if (handler != null) {
            handler.removeMessages(MSG_PULSE);
            handler.sendEmptyMessageDelayed(MSG_PULSE, 600);
        }
    }

    /**
     * Builds a fresh set on each call: scale 1 to 1.3 about the view centre and alpha 1 to 0.1,
     * both 1.5 s and repeating until clearAnimations stops them.
     */
    private AnimationSet createPulseAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1500);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, .1f);
        alphaAnimation.setDuration(1500);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;
    }

    private void showNextItem() {
        // Offsets are fractions of half the image height. For a 400 px image, half is 200: in
        // landscape the image slides from -150 to -50 while fading in; portrait uses 0.3, giving
        // -140 to -60.
        float height = productImage.getHeight() * 0.5f;
        ObjectAnimator alpha;
        ObjectAnimator trans;

        if (isLandscape()) {
            alpha = ObjectAnimator.ofFloat(productImage, "alpha", 0, 1.0f);
            trans = ObjectAnimator.ofFloat(productImage, "translationY", -height + height * 0.25f, -height * 0.25f);
        } else {
            alpha = ObjectAnimator.ofFloat(productImage, "alpha", 0, 1.0f);
            trans = ObjectAnimator.ofFloat(productImage, "translationY", -height + height * 0.30f, -height * 0.3f);
        }

        AnimatorSet set = new AnimatorSet();
        set.play(alpha).with(trans);
        set.setDuration(1500);

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // With an empty list nothing is loaded, and only the title is animated.
                if (currentIndex < itemList.size()) {
                    InteractiveContents.ProData data = (InteractiveContents.ProData) itemList.get(currentIndex);
                    currentItem = data;
                    String url = data.proMainUrl;

                    // skipMemoryCache forces a fresh decode for each item, and imageListener
                    // builds the reflection once the bitmap arrives.
                    Glide.with(context)
                            .load(url)
                            .skipMemoryCache(true)
                            .listener(imageListener)
                            .into(productImage);

                    titleText.setVisibility(View.VISIBLE);
                    subtitleText.setVisibility(View.VISIBLE);
                    titleText.setText(data.proName);
                    subtitleText.setText(data.proDesc);
                }

                showTitle();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (handler != null) {
                    // After a 2 s hold the handler runs runRotationCycle, which continues the
                    // loop; once release has nulled the handler, the loop stops here.
                    handler.sendEmptyMessageDelayed(MSG_ROTATION, 2000);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        set.start();
    }

    private void rotateView(ImageView view) {
        // Turns the view through one step while shrinking it to 0.8 and back; the 1.3 s start
        // delay puts the turn near the end of the 1.5 s fade-out.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(view, "rotation", rotationAngle, rotationTarget);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.8f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.8f, 1.0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(rotate, scaleX, scaleY);
        set.setStartDelay(1300);
        set.start();
        set.removeAllListeners();
    }

    private void runRotationCycle() {
        // Reverse of showNextItem: the image fades out and slides back up, for example from -50 to
        // -150 for a 400 px image in landscape.
        int imgHeight = productImage.getHeight();
        float height = imgHeight * 0.5f;

        ObjectAnimator alpha;
        ObjectAnimator trans;

        if (isLandscape()) {
            alpha = ObjectAnimator.ofFloat(productImage, "alpha", 1.0f, 0);
            trans = ObjectAnimator.ofFloat(productImage, "translationY", -height * 0.25f, -height + height * 0.25f);
        } else {
            alpha = ObjectAnimator.ofFloat(productImage, "alpha", 1.0f, 0);
            trans = ObjectAnimator.ofFloat(productImage, "translationY", -height * 0.30f, -height + height * 0.3f);
        }

        AnimatorSet set = new AnimatorSet();
        set.play(alpha).with(trans);
        set.setDuration(1500);

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                hideTitle();
                hideSubtitle();
                hideReflection();

                // Angles advance before rotating. After the intro's 0 to 90, the first cycle turns
                // 90 to 180 and the second 180 to 270; on the third the target reaches 360, so
                // both reset and the views turn 0 to 90.
                rotationAngle = rotationAngle + rotationStep;
                rotationTarget = rotationTarget + rotationStep;

                if (rotationTarget < 360) {
                    rotateView(ringOne);
                    rotateView(ringTwo);
                    rotateView(rotateImage);
                } else if (rotationTarget == 360) {
                    rotationAngle = 0;
                    rotationTarget = 90;

                    rotateView(rotateImage);
                    rotateView(ringOne);
                    rotateView(ringTwo);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The next item is chosen only after the fade-out finishes, so the old image is
                // gone before showNextItem starts loading a new one.
                advanceItem();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        set.start();
    }

    /**
     * The index wraps to 0 after the last item. With 3 items the sequence is 0, 1, 2, 0, and so
     * on. With an empty list it stays at 0 and never loads.
     */
    private void advanceItem() {
        if (currentIndex < itemList.size() - 1) {
            currentIndex++;
            showNextItem();
        } else {
            currentIndex = 0;
            showNextItem();
        }
    }

    private void showTitle() {
        // The title slides left from x 210 to 153 over 1 s while fading in over 1.2 s; hideTitle
        // plays the same values in reverse after a 200 ms delay.
        ObjectAnimator tx = ObjectAnimator.ofFloat(titleText, "translationX", 210, 153).setDuration(1000);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(titleText, "alpha", 0, 1.0f).setDuration(1200);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(tx, alpha);//同时执行
        set.start();

        showSubtitle();
        set.removeAllListeners();
    }

    private void hideTitle() {
        ObjectAnimator tx = ObjectAnimator.ofFloat(titleText, "translationX", 153, 210).setDuration(1000);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(titleText, "alpha", 1.0f, 0).setDuration(1200);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(tx, alpha);//同时执行
        set.setStartDelay(200);
        set.start();
        set.removeAllListeners();
    }

    /**
     * Started from showTitle so both texts enter together; the subtitle stops at x 150 rather than
     * 153.
     */
    private void showSubtitle() {
        ObjectAnimator tx = ObjectAnimator.ofFloat(subtitleText, "translationX", 210, 150).setDuration(1000);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(subtitleText, "alpha", 0, 1.0f).setDuration(1200);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(tx, alpha);//同时执行
        set.start();
        set.removeAllListeners();
    }

    private void hideSubtitle() {
        ObjectAnimator tx = ObjectAnimator.ofFloat(subtitleText, "translationX", 150, 210).setDuration(1000);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(subtitleText, "alpha", 1.0f, 0).setDuration(1200);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(tx, alpha);//同时执行
        set.start();
        set.removeAllListeners();
    }

    private void hideReflection() {
        // The reflection's top moves between half the screen height plus a third and plus a half
        // of the product image height. Example: screen 1080 and image 300 give 640 and 690; hiding
        // moves it down from 640 to 690, and showing moves it up from 690 to 640.
        int height = 0;
        int abHeight = productImage.getHeight();
        int[] times = null;
        height = Math.round(SystemUtils.getScreenHeight(context) / 2);
        times = new int[]{height + (abHeight / 3), height + (abHeight / 2)};

        invertedImage.setVisibility(INVISIBLE);
        Animation alphaAni = new AlphaAnimation(1.0f, 0);
        alphaAni.setDuration(1200);
        ValueAnimator animator = ValueAnimator.ofInt(times);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int newTop = (int) animation.getAnimatedValue();
                // layout() places the view directly on each frame, keeping its current width and
                // height.
                invertedImage.layout(invertedImage.getLeft(), newTop, invertedImage.getRight(), newTop + invertedImage.getHeight());
            }
        });

        invertedImage.startAnimation(alphaAni);
        animator.start();
    }

    private void showReflection(Bitmap bitmap) {
        // A null bitmap skips the reflection, so the view stays as hideReflection left it.
        if (bitmap == null) return;
        int height = 0;
        int abHeight = productImage.getHeight();
        int[] times = null;
        height = Math.round(SystemUtils.getScreenHeight(context) / 2);
        times = new int[]{height + (abHeight / 2), height + (abHeight / 3)};

        invertedImage.setImageBitmap(createReflection(bitmap));
        invertedImage.setVisibility(VISIBLE);

        Animation alphaAni = new AlphaAnimation(0, 1.0f);
        alphaAni.setDuration(1200);
        ValueAnimator animator = ValueAnimator.ofInt(times);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int newTop = (int) animation.getAnimatedValue();
                invertedImage.layout(invertedImage.getLeft(), newTop, invertedImage.getRight(), newTop + invertedImage.getHeight());
            }
        });

        invertedImage.startAnimation(alphaAni);
        animator.start();
    }

    /**
     * Mirrors the lower half of the image and fades it downward. For a 400 by 300 bitmap, rows 150
     * to 299 are flipped into a 400 by 150 bitmap; an odd height such as 301 drops the last row.
     */
    private Bitmap createReflection(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        Bitmap reflectionImage = Bitmap.createBitmap(bitmap, 0, height / 2, width,
                height / 2, matrix, false);

        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height / 2),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(reflectionImage, 0, 0, null);

        Paint paint = new Paint();
        LinearGradient shader = new LinearGradient(0, 0, 0,
                bitmapWithReflection.getHeight(), 0x60ffffff, 0x00ffffff,
                Shader.TileMode.MIRROR);
        paint.setShader(shader);

        // DST_IN keeps the reflection's pixels scaled by the gradient's alpha, from 0x60 at the
        // top to 0 at the bottom, so the reflection fades to transparent; the gradient's white
        // colour is not drawn.
        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.DST_IN));

        canvas.drawRect(0, 0, width, bitmapWithReflection.getHeight(), paint);
        return bitmapWithReflection;
    }

    private void showBottomImage() {
        bottomImage.setVisibility(VISIBLE);
        // Slides from x 200 to 150 over 1.5 s while fading in over 1.2 s; it runs once and the
        // image stays.
        ObjectAnimator trans = ObjectAnimator.ofFloat(bottomImage, "translationX", 200, 150).setDuration(1500);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(bottomImage, "alpha", 0, 1.0f).setDuration(1200);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(trans, alpha);//同时执行
        set.start();
        set.removeAllListeners();
    }

    private boolean isLandscape() {
        int w = SystemUtils.getScreenWidth(context);
        int h = SystemUtils.getScreenHeight(context);

        // A square screen counts as portrait.
        return w > h;
    }

    private void setStayUserData(RecommendInfo.UserInfo2 userData) {

        String name;
        String sex;

        if (userData == null) {
            Logger2.debugFormat("recommend", "%s~ user info null", "CustomLayout");
            return;
        }

        name = userData.userName;
        sex = userData.sex;

        // A missing name falls back to a greeting: the greeting with the sex value when sex equals
        // 女士, otherwise the greeting with the fixed male form, including when sex is empty.
        if (!TextUtils.isEmpty(name)) {
            nameText.setText(name);
        } else {
            if ("女士".equals(sex)) {
                nameText.setText("亲爱的 " + sex);
            } else {
                nameText.setText("亲爱的 先生");
            }
        }

        // The female icon is used only for exactly 女士; any other non-empty value gets the male
        // icon, and an empty sex leaves the icon as laid out.
        if (!TextUtils.isEmpty(sex)) {
            if ("女士".equals(sex)) {
                genderIcon.setImageResource(DrawableIds.iconFemale);
            } else {
                genderIcon.setImageResource(DrawableIds.iconMale);
            }
        }

        if (!TextUtils.isEmpty(userData.iconUrl)) {
            // Any value containing http goes to Glide; anything else is treated as a local file
            // path.
            if (userData.iconUrl.contains("http")) {
                Glide.with(context)
                        .load(userData.iconUrl)
                        .skipMemoryCache(true)
                        .into(avatarImage);
            } else {
                // coverFileBitmapCallback receives this file and returns the decoded Bitmap, and
                // obtainBitmapCallback unpacks a Bitmap and applies it through setAvatarBitmap.
                final File file = new File(userData.iconUrl);

                // decode the local file off the main thread, then hand the bitmap back
                AppContext.workerLoop()
                        .postTask(new MethodTask(
                                                TaskFactory.bindWithArg(coverFileBitmapCallback, this, file),
                                                TaskFactory.bindResult(obtainBitmapCallback, this)
                                )
                        );
            }
        }
    }

    /**
     * Glide callbacks for product images. Both handlers return false, so Glide still puts the
     * image into productImage and handles failures itself; a failed load adds no reflection.
     */
    private final RequestListener imageListener = new RequestListener() {
        public boolean onLoadComplete(Drawable drawable, Object o, Target target, DataSource dataSource, boolean b) {
            // Only a BitmapDrawable yields a bitmap to mirror; other drawable types show without a
            // reflection.
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                Bitmap bitmap = bd.getBitmap();

                Log.d("CustomLayout", "onLoadingComplete() pro inverted :  bitmap = [" + bitmap + "]");

                // show reflection
                showReflection(bitmap);
            }

            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object o, Target target, boolean b) {
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object o, Target target, DataSource dataSource, boolean b) {
            return onLoadComplete((Drawable) resource, o, target, dataSource, b);
        }
    };

    /**
     * Returns null when the file is missing or unreadable, and BitmapFactory also returns null for
     * data it cannot decode; the error argument is not read.
     */
    private Bitmap loadBitmapFromFile(File file, RuntimeException throwable) {
        Bitmap result = null;

        if (file.exists() && file.canRead()) {
            result = BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        return result;
    }

    /**
     * A null bitmap leaves the current avatar unchanged; the error argument is ignored.
     */
    private void setAvatarBitmap(Bitmap data, RuntimeException error) {
        if (data != null) {
            avatarImage.setImageBitmap(data);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the rotate button is handled: with an item on show, its detail URL goes into a
        // local map under store_url. Clicks on other views, including the store button registered
        // in bindViews, have no effect here.
        if (v.getId() == ViewIds.rotateImage) {
            if (currentItem != null) {
                Map<String, String> store = new HashMap<>();
                store.put("store_url", currentItem.proDetailUrl);
            }
            return;
        }
    }

}
