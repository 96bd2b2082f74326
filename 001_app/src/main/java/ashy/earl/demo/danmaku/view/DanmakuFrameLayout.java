/*
 * Builds a full-screen overlay on a FrameLayout and runs it for one device among several screens
 * that share one channel layout. The overlay holds scrolling comments, a QR-code panel, a name
 * banner and a waiting hint. initView must run first: it creates the comment view through
 * initDanmakuView, adds every child view to the given layout and hides that layout.
 * startLottieView or startLottieViewVertical then finds this device's position in the layout list,
 * shows only the pieces meant for that position, and shifts the comment canvas so each device
 * draws its own slice of a wider strip; stopLottieView hides them again. addDanmaku can queue
 * items after initView, and MyViewHolder chooses how each item is drawn from the object it
 * carries, while the one shared DanmakuContext has its speed and text scale rewritten as items
 * bind.
 */
package ashy.earl.demo.danmaku.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ashy.earl.demo.danmaku.DanmakuManager;
import ashy.earl.demo.danmaku.DanmakuParser;
import ashy.earl.demo.danmaku.bean.HlsAddData;
import ashy.earl.demo.danmaku.bean.HlsStartData;
import ashy.earl.widget_qr.EarlQRView;

import app.core.Logger2;

import com.bumptech.glide.Glide;
import com.dorsazo.player.base.app.ScreenManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import torralix.TorralixChannel;

import resourceids.DrawableIds;
import resourceids.LayoutIds;
import resourceids.StringIds;
import resourceids.StyleIds;
import resourceids.ViewIds;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;

import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;

import master.flame.danmaku.danmaku.model.android.AndroidDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.ViewCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;

import com.dorsazo.player.base.app.AppContext;

public class DanmakuFrameLayout {
    /**
     * Log tag for the Log calls in releaseResource and startLottieView.
     */
    private final String TAG = "DanmakuFrameLayout";
    /**
     * Stays null until initView runs initDanmakuView, which is why both addDanmaku overloads check
     * it before use.
     */
    private IDanmakuView danmakuView;
    /**
     * One context shared by the view and by onBindViewHolder, which rewrites its scroll speed and
     * text scale each time an item binds, so the most recently bound item's scene decides the
     * values in effect.
     */
    private final DanmakuContext mDanmakuContext = DanmakuContext.create();
    /**
     * Name banner added to the base layout; the start methods set its width, visibility and screen
     * index per device position.
     */
    private CustomTextView mTextView;
    //等待提示文字
    private TextView delayView;
    /**
     * Inflated from wxQrLayout and holding the icon, name and QR views; its visibility decides
     * whether the start methods place the QR code at all.
     */
    private FrameLayout wxFrameLayout;
    private ImageView wxIconView;
    private TextView wxNameView;
    /**
     * Placed by the start methods at x, y with a square side of qrWidth, all relative to
     * wxFrameLayout.
     */
    private EarlQRView qrCodeView;

    /**
     * Layout passed to initView; null before then, so isShow returns false, and the start and stop
     * methods require initView to have run.
     */
    private FrameLayout baseFrameLayout;

    /**
     * With a null stream it returns a parser whose parse yields an empty Danmakus, so the view
     * starts with no preloaded items and shows only those added later. Otherwise the stream goes
     * through the TAG_BILI loader and DanmakuParser is loaded from the loader's data source. An
     * IllegalDataException only prints its trace, and the parser is still built from whatever
     * getDataSource returns.
     */
    private BaseDanmakuParser createParser(InputStream stream) {
        if (stream == null) {
            return new BaseDanmakuParser() {

                @Override
                protected Danmakus parse() {
                    return new Danmakus();
                }
            };
        }
        ILoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_BILI);
        try {
            loader.load(stream);
        } catch (IllegalDataException e) {
            e.printStackTrace();
        }

        BaseDanmakuParser parser = new DanmakuParser();

        parser.load(loader.getDataSource());
        return parser;

    }

    /**
     * Asks the window service for the default display's metrics on every call and returns the
     * height in pixels; the start methods use it to size the banner.
     */
    private static int getScreenHeight() {
        WindowManager wm = (WindowManager) AppContext.get()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Width counterpart of getScreenHeight, read again on every call; it sizes the banner and the
     * comment canvas, scales the starbucksFriend QR position and picks the card text-size tier in
     * MyViewHolder.
     */
    private static int getScreenWidth() {
        WindowManager wm = (WindowManager) AppContext.get()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Creates the DanmakuView with the application context, configures the shared context, then
     * prepares the view with a parser over the raw style resource; the prepared callback starts
     * playback, so nothing outside has to call start. The two-line limit applies only to type 1,
     * and overlap prevention is set for types 1 and 5.
     */
    private void initDanmakuView() {
        // 滚动弹幕最大显示K条
        Map<Integer, Integer> maxLinesPair = new HashMap<>();
        //设置弹幕最大行数
        //第一个参数：弹幕的类型:1、普通弹幕
        //第二个参数：弹幕的最大行数
        maxLinesPair.put(1, 2);

        //设置是否禁止重叠
        Map<Integer, Boolean> overlappingEnablePair = new HashMap<>();
        //第一个参数:弹幕的类型:1、右到左滚动；5、顶部固定
        //第二个参数:true/false
        overlappingEnablePair.put(1, true);
        overlappingEnablePair.put(5, true);

        // Assigned before the context is configured; the cache stuffer reads this field when it
        // binds and passes it to setFriendModel, so it must be set before any item binds.
        danmakuView = new DanmakuView(AppContext.get());

        mDanmakuContext.setDanmakuBold(true);
        // Speed factor 4 and text scale 1.2 set here are the defaults that onBindViewHolder
        // restores for every item outside the starbucksBirthday scene. Duplicate merging is off,
        // so identical texts each appear rather than being combined.
        mDanmakuContext
                .setDanmakuStyle(2, 2.0F)
                .setDuplicateMergingEnabled(false).setScrollSpeedFactor(4)
                .setScaleTextSize(1.2f)
                .setCacheStuffer(new ViewCacheStuffer<MyViewHolder>() {

                    // Inflates a fresh danmakuItem layout with no parent for each call; the type
                    // argument is only logged and does not change the layout.
                    @Override
                    public MyViewHolder onCreateViewHolder(int type) {
                        Logger2.debug("DanmakuFrameLayout", "onCreateViewHolder: " + type);
                        return new MyViewHolder(View.inflate(
                                AppContext.get(), LayoutIds.danmakuItem,
                                null));
                    }

                    // Chooses a renderer from danmaku.obj: null (items from addDanmaku(String))
                    // goes to setBirthday; an HlsAddData in the starbucksBirthday scene goes to
                    // setStarbucksBirthday with speed 1.4 and scale 1.0; any other HlsAddData goes
                    // to setFriendModel. An obj of any other type sets nothing on the holder.
                    @Override
                    public void onBindViewHolder(int type, MyViewHolder viewHolder, BaseDanmaku danmaku,
                                                 AndroidDisplayer.DisplayerConfig state, TextPaint paint) {

                        //非hls的弹幕使用正常的逻辑处理
                        if (danmaku.obj == null) {
                            // These setters change the shared context, so they affect how the view
                            // treats all items, not only the one being bound.
                            mDanmakuContext.setScrollSpeedFactor(4);
                            mDanmakuContext.setScaleTextSize(1.2f);
                            viewHolder.setBirthday(danmaku, paint);

                        } else if (danmaku.obj instanceof HlsAddData) {
                            //hls的弹幕要创建不同的view
                            HlsAddData dataObj = (HlsAddData) danmaku.obj;

                            // The scene here is read from the item's HlsAddData, not from the
                            // HlsStartData that the start methods test.
                            if (TextUtils.equals(dataObj.getSceneType(), "starbucksBirthday")) {
                                mDanmakuContext.setScrollSpeedFactor(1.4F);
                                mDanmakuContext.setScaleTextSize(1.0F);
                                //星巴克生日弹幕不同处理
                                viewHolder.setStarbucksBirthday(danmaku, paint);
                            } else {
                                mDanmakuContext.setScrollSpeedFactor(4);
                                mDanmakuContext.setScaleTextSize(1.2f);
                                //hls好友场景弹幕走不同的处理
                                viewHolder.setFriendModel(danmakuView, danmaku, paint);
                            }
                        }
                    }

                    // No work before binding; all view setup happens in onBindViewHolder.
                    @Override
                    public void prepare(BaseDanmaku danmaku, boolean fromWorkerThread) {

                    }

                    // Drops the tag reference on the item when the library releases it.
                    @Override
                    public void releaseResource(BaseDanmaku danmaku) {
                        danmaku.setTag(null);
                        Log.e(TAG,"releaseResource url:"+danmaku.tag);
                    }


                }, null)
                .setMaximumLines(maxLinesPair)
                .preventOverlapping(overlappingEnablePair);
        // danmakuView was assigned just above, so this branch always runs.
        if (danmakuView != null) {
            //设置弹幕样式文件路径
            InputStream ins = AppContext.get().getResources().openRawResource(StyleIds.styleRes);
            // The raw style resource is read as item data by createParser; any items it holds
            // become the preloaded set.
            BaseDanmakuParser parser = createParser(ins);
            // Only prepared does work: it starts playback as soon as the prepare call below
            // completes. The other callbacks are left empty.
            danmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void updateTimer(DanmakuTimer timer) {
                }

                @Override
                public void drawingFinished() {
                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku) {
                }

                @Override
                public void prepared() {
                    danmakuView.start();
                }
            });
            //设置弹幕点击事件
            danmakuView.setOnDanmakuClickListener(new IDanmakuView.OnDanmakuClickListener() {
                @Override
                public boolean onDanmakuClick(IDanmakus latest) {
                    if (latest.last() != null) {
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onDanmakuLongClick(IDanmakus latest) {
                    return false;
                }

                @Override
                public boolean onViewClick(IDanmakuView view) {
                    return false;
                }

            });
            // Called after setCallback so that the prepared callback is registered before
            // preparation can finish.
            danmakuView.prepare(parser, mDanmakuContext);
            danmakuView.showFPS(false);
            danmakuView.enableDanmakuDrawingCache(true);
        }
    }


    /**
     * Each of these scene predicates compares the HlsStartData scene type with one fixed literal
     * through TextUtils.equals, which accepts null, so a null scene type matches none of them.
     */
    private boolean isHlsBirthday(HlsStartData dataObj) {
        return TextUtils.equals(dataObj.getSceneType(), "hlsBirthday");
    }

    private boolean isHlsLove(HlsStartData dataObj) {
        return TextUtils.equals(dataObj.getSceneType(), "hlsLove");
    }

    private boolean isHlsFriend(HlsStartData dataObj) {
        return TextUtils.equals(dataObj.getSceneType(), "hlsFriend");
    }

    private boolean isHlsTopic(HlsStartData dataObj) {
        return TextUtils.equals(dataObj.getSceneType(), "hlsTopic");
    }

    private boolean isStarbucksFriend(HlsStartData dataObj) {
        return TextUtils.equals(dataObj.getSceneType(), "starbucksFriend");
    }

    private boolean isStarbucksBirthday(HlsStartData dataObj) {
        return TextUtils.equals(dataObj.getSceneType(), "starbucksBirthday");
    }

    private boolean isStarbucksPrize(HlsStartData dataObj) {
        return TextUtils.equals(dataObj.getSceneType(), "starbucksPrize");
    }

    private boolean isSingleScreenTaiQiu(HlsStartData dataObj) {
        return TextUtils.equals(dataObj.getSceneType(), "singleScreenTaiQiu");
    }

    /**
     * Inserts a newline after every fifth character. For "abcdefghijk" it returns
     * "abcde\nfghij\nk"; a length that is a multiple of five ends with a newline, an empty string
     * returns empty, and a null source throws NullPointerException at toCharArray.
     */
    private String splitStringFive(String source) {
        char[] sourceChar = source.toCharArray();
        StringBuilder sb = new StringBuilder();
        // i counts from 1 so that i % 5 is zero right after the 5th, 10th and later characters;
        // the character appended is sourceChar[i - 1].
        for (int i = 1; i <= sourceChar.length; i++) {
            sb.append(sourceChar[i - 1]);
            if (i % 5 == 0) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Queues one item that carries dataObj, timed 1200 after the view's current time (100 × 12).
     * Returns silently for null data, before initView, or when mDanmakuContext.mDanmakuFactory.createDanmaku(1) returns
     * null.
     */
    public void addDanmaku(HlsAddData dataObj) {
        if (dataObj == null) {
            return;
        }
        BaseDanmaku danmu = mDanmakuContext.mDanmakuFactory
                .createDanmaku(1);
        if (danmu == null || danmakuView == null) {
            return;
        }
        // Text comes from the HLS data; the object set on obj below is what later sends binding to
        // setStarbucksBirthday or setFriendModel.
        danmu.text = dataObj.getDanmakutext();
        danmu.padding = 5;
        danmu.priority = 0;
        danmu.isLive = true;
        danmu.setTime(danmakuView.getCurrentTime() + 100 * 12);
        // Raw size 80: setBirthday applies it in pixels, and setStarbucksBirthday replaces it with
        // 50 sp.
        danmu.textSize = 80;
        danmu.obj = dataObj;
        // -1 as an ARGB int is opaque white; the shadow color is white as well.
        danmu.textColor = -1;
        danmu.textShadowColor = -1;
        danmu.borderColor = 0;
        danmakuView.addDanmaku(danmu);
    }

    /**
     * Same setup as the HLS overload but obj stays null, so binding always goes to setBirthday,
     * where a text matching a DanmakuManager.contents entry is drawn as an icon instead.
     */
    public void addDanmaku(String content) {
        BaseDanmaku danmu = mDanmakuContext.mDanmakuFactory
                .createDanmaku(1);
        if (danmu == null || danmakuView == null) {
            return;
        }
        danmu.text = content;
        danmu.padding = 5;
        danmu.priority = 0;
        danmu.isLive = true;
        danmu.setTime(danmakuView.getCurrentTime() + 100 * 12);
        danmu.textSize = 80;
        danmu.textColor = -1;
        danmu.textShadowColor = -1;
        danmu.borderColor = 0;
        danmakuView.addDanmaku(danmu);
    }

    /**
     * Returns the hint view so callers can set its text; null before initView.
     */
    public TextView getDelayView() {
        return delayView;
    }

    //初始化弹幕view
    public void initView(final FrameLayout baseLayout) {
        // Must run before startLottieView, startLottieViewVertical, stopLottieView and
        // getDelayView. A second call creates and adds a second set of views, while the fields
        // point only to the newest set.
        mTextView = new CustomTextView(AppContext.get());
        mTextView.setVisibility(View.GONE);
        initDanmakuView();
        // Kept hidden until a start method calls show.
        danmakuView.hide();
        delayView = new TextView(AppContext.get());
        delayView.setTextSize(50);
        delayView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        delayView.setTextColor(AppContext.get().getResources().getColor(
                StringIds.appTitleRes));
        // Text sits at the bottom right inside the hint view, and the -80 offsets below move the
        // whole view left and up from where the layout places it.
        delayView.setGravity(Gravity.BOTTOM | Gravity.END);
        delayView.setVisibility(View.GONE);
        delayView.setX(-80);
        delayView.setY(-80);
        baseLayout.addView(delayView);
        // Inflated with a null parent, so the root's layout_ attributes are dropped and addView
        // later gives it the FrameLayout's default parameters.
        wxFrameLayout = (FrameLayout) LayoutInflater.from(
                AppContext.get()).inflate(LayoutIds.wxQrLayout, null);
        wxIconView = wxFrameLayout.findViewById(ViewIds.wxIcon);
        wxNameView = (TextView) wxFrameLayout.findViewById(ViewIds.wxName);
        // Inside the panel the icon starts hidden and the name visible, while the panel itself
        // stays gone until a start method shows it.
        wxIconView.setVisibility(View.GONE);
        wxNameView.setVisibility(View.VISIBLE);
        wxFrameLayout.setVisibility(View.GONE);
        qrCodeView = wxFrameLayout.findViewById(ViewIds.qrCode);
        // Order of addView sets drawing order in a FrameLayout: the hint first, then the banner,
        // the QR panel and the comment view on top.
        baseLayout.addView(mTextView);
        baseLayout.addView(wxFrameLayout);
        baseLayout.addView((View) danmakuView);
        // The whole overlay starts hidden, so isShow returns false until a start method runs.
        baseLayout.setVisibility(View.GONE);
        baseFrameLayout = baseLayout;
    }

    /**
     * True only after initView and only while the base layout is visible, which means a start
     * method has run and stopLottieView has not hidden it since.
     */
    public boolean isShow() {
        return baseFrameLayout != null && baseFrameLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Landscape version. Null data returns before anything is shown. Otherwise it finds this
     * device's 0-based position, chooses QR coordinates and banner visibility from the screen
     * count, the position and the scene, widens the comment view to the whole strip and offsets
     * its drawing so this device shows its own slice. layoutBean must be non-null and initView
     * must have run.
     */
    public void startLottieView(final HlsStartData dataObj, TorralixChannel layoutBean) {
        if (dataObj == null) {
            return;
        }
        baseFrameLayout.setVisibility(View.VISIBLE);
        // This device's id is matched against each layout entry's screen id; the first match wins.
        long screenIds = ScreenManager.getInstance().getScreenId();
        int currentScreen = 0;
        // index is 1-based, so currentScreen is 0-based. If no entry matches this device's screen
        // id, currentScreen stays 0 and the device lays out as the first screen.
        for (TorralixChannel.ScreenLayout layout : layoutBean.getLayoutList()) {
            if (screenIds == layout.getScreenId()) {
                currentScreen = layout.getIndex() - 1;
                break;
            }
        }
        // These stay 0 unless a branch below sets them, and a qrWidth of 0 later keeps the QR code
        // from being placed even when the panel has been made visible.
        int x = 0;
        int y = 0;
        int qrWidth = 0;
        // Two screens: only the first device shows the QR panel, at one fixed position for every
        // scene; the second device's banner is set further down.
        if (layoutBean.getLayoutList().size() == 2) {
            if (currentScreen == 0) {
                wxFrameLayout.setVisibility(View.VISIBLE);
                x = 407;
                y = 378;
                qrWidth = 460;
            }
        } else if (layoutBean.getLayoutList().size() == 3) {
            if (currentScreen == 0) {
                wxFrameLayout.setVisibility(View.VISIBLE);
                if (isHlsFriend(dataObj)) {
                    x = 276;
                    y = 201;
                    qrWidth = 630;
                } else if (isHlsLove(dataObj)) {
                    x = 186;
                    y = 292;
                    qrWidth = 590;
                } else if (isHlsBirthday(dataObj)) {
                    x = 189;
                    y = 250;
                    qrWidth = 635;
                } else if (isStarbucksBirthday(dataObj)) {
                    x = 938;
                    y = 302;
                    qrWidth = 600;
                }
            } else if (currentScreen == 2) {
                if (isHlsLove(dataObj)) {
                    wxFrameLayout.setVisibility(View.VISIBLE);
                    x = 1125;
                    y = 292;
                    qrWidth = 590;

                } else if (isHlsBirthday(dataObj)) {
                    wxFrameLayout.setVisibility(View.VISIBLE);
                    x = 1068;
                    y = 250;
                    qrWidth = 635;
                }
            }
        } else if (layoutBean.getLayoutList().size() == 4) {
            if (currentScreen == 1) {
                mTextView.setVisibility(View.VISIBLE);
            }
            if (currentScreen == 3) {
                wxFrameLayout.setVisibility(View.VISIBLE);
                if (isHlsLove(dataObj)) {
                    y = 223;
                    qrWidth = 750;
                    x = 729;
                } else if (isHlsBirthday(dataObj)) {
                    y = 194;
                    qrWidth = 720;
                    x = 925;
                }
            }

            // On positions other than 0 this sets coordinates without showing the panel, so the QR
            // appears there only if another block has already made the panel visible, as position
            // 3 does.
            if (isHlsFriend(dataObj)) {
                //普通好友
                y = 185;
                qrWidth = 650;
                if (currentScreen == 0) {
                    wxFrameLayout.setVisibility(View.VISIBLE);
                    x = 225;
                } else {
                    x = 1061;
                }
            }
            // Values scale from a 1920-pixel reference width with integer division. At width 3840
            // on position 0: x = 3840*227/1920 = 454, y = 390, qrWidth = 1260; at width 1920 the
            // results equal the literals.
            if (isStarbucksFriend(dataObj)) {
                if (currentScreen == 0) {
                    wxFrameLayout.setVisibility(View.VISIBLE);
                    x = getScreenWidth() * 227 / 1920;
                } else if (currentScreen == 3) {
                    wxFrameLayout.setVisibility(View.VISIBLE);
                    x = getScreenWidth() * 1076 / 1920;
                }
                y = getScreenWidth() * 195 / 1920;
                qrWidth = getScreenWidth() * 630 / 1920;
            }
            // For starbucksBirthday every position except 0 hides the panel, which overrides the
            // position-3 block above.
            if (isStarbucksBirthday(dataObj)) {
                if (currentScreen == 0) {
                    wxFrameLayout.setVisibility(View.VISIBLE);
                    x = 966;
                } else {
                    wxFrameLayout.setVisibility(View.GONE);
                }
                qrWidth = 600;
                y = 272;

            }
            // starbucksPrize never shows the QR panel in a four-screen layout.
            if (isStarbucksPrize(dataObj)) {
                wxFrameLayout.setVisibility(View.GONE);
            }

        } else if (layoutBean.getLayoutList().size() == 5) {
            // Five screens: the banner shows on position 1, and the QR shows on the first and last
            // positions with scene-specific coordinates.
            if (currentScreen == 1) {
                mTextView.setVisibility(View.VISIBLE);
            }
            if (currentScreen == 0 || currentScreen == 4) {
                wxFrameLayout.setVisibility(View.VISIBLE);
                if (isHlsLove(dataObj)) {
                    y = 224;
                    qrWidth = 750;
                    if (currentScreen == 0) {
                        x = 373;
                    } else {
                        x = 797;
                    }
                 } else if (isHlsBirthday(dataObj)) {
                    y = 194;
                    qrWidth = 720;
                    if (currentScreen == 0) {
                        x = 245;
                    } else {
                        x = 884;
                    }
                } else if (isHlsFriend(dataObj)) {
                    y = 185;
                    qrWidth = 650;
                    if (currentScreen == 0) {
                        x = 225;
                    } else {
                        x = 1066;
                    }
                }
            }
        }
        else if (layoutBean.getLayoutList().size() == 6) {
            // Six screens: the banner position depends on the scene (birthday on 1, love on 2),
            // and the QR shows on positions 0 and 5.
            if (isHlsBirthday(dataObj)) {
                if (currentScreen == 1) {
                    mTextView.setVisibility(View.VISIBLE);
                }
            } else if (isHlsLove(dataObj)) {
                if (currentScreen == 2) {
                    mTextView.setVisibility(View.VISIBLE);
                }
            }
            if (currentScreen == 0 || currentScreen == 5) {
                wxFrameLayout.setVisibility(View.VISIBLE);
                if (isHlsLove(dataObj)) {
                    y = 221;
                    qrWidth = 750;
                    if (currentScreen == 0) {
                        x = 559;
                    } else {
                        x = 600;
                    }
                } else if (isHlsBirthday(dataObj)) {
                    y = 194;
                    qrWidth = 720;
                    if (currentScreen == 0) {
                        x = 383;
                    } else {
                        x = 837;
                    }
                } else if (isHlsFriend(dataObj)) {
                    y = 185;
                    qrWidth = 650;
                    if (currentScreen == 0) {
                        x = 225;
                    } else {
                        x = 1066;
                    }
                }
            }
        } else if (layoutBean.getLayoutList().size() == 7) {
            // Seven screens: the banner shows on position 2 and the QR on positions 0 and 6.
            if (currentScreen == 2) {
                mTextView.setVisibility(View.VISIBLE);
            }
            if (currentScreen == 0 || currentScreen == 6) {
                wxFrameLayout.setVisibility(View.VISIBLE);
                if (isHlsLove(dataObj)) {
                    y = 224;
                    qrWidth = 750;
                    if (currentScreen == 0) {
                        x = 560;
                    } else {
                        x = 360;
                    }
                } else if (isHlsBirthday(dataObj)) {
                    y = 196;
                    qrWidth = 720;
                    if (currentScreen == 0) {
                        x = 529;
                    } else {
                        x = 603;
                    }
                } else if (isHlsFriend(dataObj)) {
                    y = 185;
                    qrWidth = 650;
                    if (currentScreen == 0) {
                        x = 225;
                    } else {
                        x = 1062;
                    }
                }
            }
        }
        // The three numbers are joined without separators; x=407, y=378, qrWidth=460 logs
        // "407378460".
        Log.e(TAG, "startLottieView: "+x+y+qrWidth);

        //是否是最后一屏
        if (currentScreen == layoutBean.getLayoutList().size() - 1) {
            // Only the last position shows the hint. When no entry matches this device,
            // currentScreen is 0, so the hint shows only if the list has one entry.
            delayView.setVisibility(View.VISIBLE);
        }
        // Parameters come from the addView in initView; each branch below sets the width to one
        // screen before calling setScreenIndex.
        ViewGroup.LayoutParams params = mTextView.getLayoutParams();
        // Outside friend scenes and outside three-screen layouts, the banner gets index 0 and
        // count -1 and the comment view moves down 30 px, with its visibility left as the branches
        // above set it. Friend scenes and every three-screen layout show the banner and pass the
        // real position and count.
        if (!isHlsFriend(dataObj) && layoutBean.getLayoutList().size() != 3) {
            params.width = getScreenWidth();
            mTextView.setLayoutParams(params);
            mTextView.setScreenIndex(0, -1, dataObj.getNametext());
            danmakuView.getView().setY(30);
        } else {
            mTextView.setVisibility(View.VISIBLE);
            params.width = getScreenWidth();
            mTextView.setLayoutParams(params);
            mTextView.setScreenIndex(currentScreen,
                    layoutBean.getLayoutList().size(), dataObj.getNametext());
        }
        // starbucksFriend and starbucksPrize on four screens call setScreenIndex again, with full
        // screen width and height, the scene type and the dimensions, which replaces the call
        // above.
        if ((isStarbucksFriend(dataObj) || isStarbucksPrize(dataObj)) && layoutBean.getLayoutList().size() == 4) {
            mTextView.setVisibility(View.VISIBLE);
            params.width = getScreenWidth();
            params.height = getScreenHeight();
            mTextView.setLayoutParams(params);
            mTextView.setScreenIndex(currentScreen,
                    layoutBean.getLayoutList().size(),
                    dataObj.getSceneType(), dataObj.getNametext(), getScreenWidth(), getScreenHeight());
        }

        // starbucksBirthday shows the banner only on position 1. With four screens the index
        // passed is always 0; with three it is the device's own position.
        if (isStarbucksBirthday(dataObj)) {
            if (layoutBean.getLayoutList().size() == 4) {
                if (currentScreen == 1) {
                    mTextView.setVisibility(View.VISIBLE);
                } else {
                    mTextView.setVisibility(View.GONE);
                }
                params.width = getScreenWidth();
                params.height = getScreenHeight();
                mTextView.setLayoutParams(params);
                mTextView.setScreenIndex(0,
                        4, dataObj.getSceneType(), dataObj.getNametext(), getScreenWidth(), getScreenHeight());
            } else if (layoutBean.getLayoutList().size() == 3) {
                if (currentScreen == 1) {
                    mTextView.setVisibility(View.VISIBLE);
                    params.width = getScreenWidth();
                    params.height = getScreenHeight();
                    mTextView.setLayoutParams(params);
                    mTextView.setScreenIndex(currentScreen,
                            layoutBean.getLayoutList().size(),
                            dataObj.getSceneType(), dataObj.getNametext(), getScreenWidth(), getScreenHeight());
                } else {
                    mTextView.setVisibility(View.GONE);
                }

            }

        }


        // On two screens the second device always shows the banner at full screen size, which
        // overrides the choices made above.
        if (layoutBean.getLayoutList().size() == 2 && currentScreen == 1) {
            mTextView.setVisibility(View.VISIBLE);
            params.width = getScreenWidth();
            params.height = getScreenHeight();
            mTextView.setLayoutParams(params);

            mTextView.setScreenIndex(1,
                    2,
                    dataObj.getSceneType(), dataObj.getNametext(), getScreenWidth(), getScreenHeight());
        }


        // The canvas spans the whole strip: width = screen width × count, shifted left by position
        // × width. With 3 screens 1920 px wide on position 2 the width is 5760 and the offset
        // -3840, so this device shows the rightmost third.
        danmakuView.show();
        View dView = (View) danmakuView;
        ViewGroup.LayoutParams vParams = dView.getLayoutParams();
        vParams.width = getScreenWidth() * layoutBean.getLayoutList().size();
        dView.setLayoutParams(vParams);
        danmakuView.setDrawOffsetX(-(currentScreen * getScreenWidth()));
        // postInvalidate may be called from a non-UI thread; it redraws with the new width and
        // offset.
        danmakuView.getView().postInvalidate();

        //微信头像url非空直接加载头像
        if (!TextUtils.isEmpty(dataObj.getIconUrl())) {
            // Glide loads the icon asynchronously and the icon is marked INVISIBLE here; the end
            // of this method sets it GONE, except when the early return below is taken, which
            // leaves it INVISIBLE.
            Glide.with(AppContext.get())
                    .load(dataObj.getIconUrl())
                    .into(wxIconView);
            wxIconView.setVisibility(View.INVISIBLE);
        }
        //微信昵称非空直接加载昵称
        if (!TextUtils.isEmpty(dataObj.getWxName())) {
            wxNameView.setText(dataObj.getWxName());
            wxNameView.setVisibility(View.INVISIBLE);
        }
        //设置二维码的宽度
        if (wxFrameLayout.getVisibility() == View.VISIBLE && qrWidth != 0) {
            //二维码URL为空不显示
            if (TextUtils.isEmpty(dataObj.getHlsQrUrl())) {
                return;
            }
            // Reached only when the panel is visible and qrWidth is non-zero. An empty QR URL
            // returns early and skips the single-screen check and the final hiding of icon and
            // name.
            qrCodeView.setVisibility(View.VISIBLE);
            // The QR view is a qrWidth square with 10 px padding on each side, placed at x, y
            // inside the panel.
            qrCodeView.setPadding(10, 10, 10, 10);
            ViewGroup.LayoutParams layoutParams = qrCodeView.getLayoutParams();
            qrCodeView.setY(y);
            qrCodeView.setX(x);
            layoutParams.height = qrWidth;
            layoutParams.width = qrWidth;
            qrCodeView.setLayoutParams(layoutParams);
            qrCodeView.setEncodeContent(dataObj.getHlsQrUrl());
            qrCodeView.postInvalidate();
        }

        //去掉提示文字
        if (isSingleScreenTaiQiu(dataObj)) {
            // singleScreenTaiQiu hides the banner and the hint after all the choices made above.
            mTextView.setVisibility(View.GONE);
            delayView.setVisibility(View.GONE);
        }




        //默认不显示文字内容和昵称
        wxNameView.setVisibility(View.GONE);
        // Icon and name end up hidden even when data was loaded into them above.
        wxIconView.setVisibility(View.GONE);


    }

    //适用于竖屏
    public void startLottieViewVertical(final HlsStartData dataObj, TorralixChannel layoutBean) {
        // Portrait version: sizes come from fixed 1080×1920 values rather than the measured
        // screen, and only a five-screen layout, on position 0 in the hlsFriend scene, places a
        // QR. Null data returns before anything is shown.
        if (dataObj == null) {
            return;
        }
        baseFrameLayout.setVisibility(View.VISIBLE);
        long screenIds = ScreenManager.getInstance().getScreenId();
        int currentScreen = 0;
        // Same position lookup as the landscape version; with no matching id the device counts as
        // position 0.
        for (TorralixChannel.ScreenLayout layout : layoutBean.getLayoutList()) {
            if (screenIds == layout.getScreenId()) {
                currentScreen = layout.getIndex() - 1;
                break;
            }
        }
        int x = 0;
        int y = 0;
        int qrWidth = 0;
        // With five screens, position 0 shows the panel for every scene, but only hlsFriend gets
        // coordinates, so other scenes draw no QR.
        if (layoutBean.getLayoutList().size() == 5) {
            if (currentScreen == 0) {
                wxFrameLayout.setVisibility(View.VISIBLE);
                if (isHlsFriend(dataObj)) {
                    y = 592;
                    qrWidth = 780;
                    x = 170;
                }
            }
        }

        //是否是最后一屏
        if (currentScreen == layoutBean.getLayoutList().size() - 1) {
            delayView.setVisibility(View.VISIBLE);
        }
        ViewGroup.LayoutParams params = mTextView.getLayoutParams();

        // Friend scenes show the banner with their real position and count; other scenes pass 0
        // and -1, leave its visibility unchanged and move the comment view down 30 px.
        if (isHlsFriend(dataObj)) {
            params.width = 1080;
            mTextView.setLayoutParams(params);
            mTextView.setScreenIndex(currentScreen,
                    layoutBean.getLayoutList().size(), dataObj.getNametext(), 1080, 1920);
            mTextView.setVisibility(View.VISIBLE);
        } else {
            params.width = 1080;
            mTextView.setLayoutParams(params);
            mTextView.setScreenIndex(0, -1, dataObj.getNametext(), 1080, 1920);
            danmakuView.getView().setY(30);
        }

        danmakuView.show();
        View dView = (View) danmakuView;
        ViewGroup.LayoutParams vParams = dView.getLayoutParams();
        //竖屏没有分屏，danmakuView的宽度要乘以bar的个数
        vParams.width = 1080 * layoutBean.getLayoutList().size();
        dView.setLayoutParams(vParams);
        // With five screens on position 3 the canvas is 5400 px wide and drawn at offset -3240.
        danmakuView.setDrawOffsetX(-(currentScreen * 1080));
        danmakuView.getView().postInvalidate();

        //微信头像url非空直接加载头像
        if (!TextUtils.isEmpty(dataObj.getIconUrl())) {
            // Same as in the landscape version: loaded asynchronously, marked INVISIBLE, and set
            // GONE at the end unless the early return is taken.
            Glide.with(AppContext.get())
                    .load(dataObj.getIconUrl())
                    .into(wxIconView);
            wxIconView.setVisibility(View.INVISIBLE);
        }
        //微信昵称非空直接加载昵称
        if (!TextUtils.isEmpty(dataObj.getWxName())) {
            wxNameView.setText(dataObj.getWxName());
            wxNameView.setVisibility(View.INVISIBLE);
        }
        //设置二维码的宽度
        if (wxFrameLayout.getVisibility() == View.VISIBLE && qrWidth != 0) {
            //二维码URL为空不显示
            if (TextUtils.isEmpty(dataObj.getHlsQrUrl())) {
                return;
            }
            // Same placement as in the landscape version, with 10 px padding and a qrWidth square
            // at x, y.
            qrCodeView.setVisibility(View.VISIBLE);
            qrCodeView.setPadding(10, 10, 10, 10);
            ViewGroup.LayoutParams layoutParams = qrCodeView.getLayoutParams();
            qrCodeView.setY(y);
            qrCodeView.setX(x);
            layoutParams.height = qrWidth;
            layoutParams.width = qrWidth;
            qrCodeView.setLayoutParams(layoutParams);
            qrCodeView.setEncodeContent(dataObj.getHlsQrUrl());
            qrCodeView.postInvalidate();
        }




        //默认不显示文字内容和昵称
        wxNameView.setVisibility(View.GONE);
        // Icon and name end hidden, as in the landscape version.
        wxIconView.setVisibility(View.GONE);


    }

    /**
     * Hides the banner, comment view, hint, QR panel and all its children, then the base layout,
     * so isShow turns false; it requires initView to have run.
     */
    public void stopLottieView() {
        mTextView.setVisibility(View.GONE);
        danmakuView.hide();
        delayView.setVisibility(View.GONE);
        wxFrameLayout.setVisibility(View.GONE);
        wxIconView.setVisibility(View.GONE);
        wxNameView.setVisibility(View.GONE);
        qrCodeView.setVisibility(View.GONE);
        baseFrameLayout.setVisibility(View.GONE);
    }


    /**
     * Holds the views of one inflated danmakuItem in two groups: a text/icon pair over loveFrameBg
     * for plain and birthday items, and the friend group for friend and topic cards. setBirthday
     * and setStarbucksBirthday show the first group and hide the second; setFriendModel does the
     * reverse when the item carries HlsAddData. setBirthday and setFriendModel hide with
     * INVISIBLE, which keeps the space, while setStarbucksBirthday uses GONE.
     */
    public static class MyViewHolder extends ViewCacheStuffer.ViewHolder {
        private final View loveFrameBg;
        private final ImageView mIcon;
        private final TextView mText;

        //hls朋友的连连看弹幕类型
        private final FrameLayout friendConstraint;
        private final ImageView friendBg;
        private final HlsFriendImageView friendImg;
        private final TextView friendText;


        /**
         * Each view is looked up once by id; an id missing from the layout leaves its field null.
         */
        public MyViewHolder(View v) {
            super(v);
            loveFrameBg = v.findViewById(ViewIds.loveFrameBg);
            mIcon = v.findViewById(ViewIds.icon);
            mText = v.findViewById(ViewIds.text);
            //hls朋友的连连看弹幕类型
            friendConstraint = v.findViewById(ViewIds.friendConstraint);
            friendBg = v.findViewById(ViewIds.friendBg);
            friendImg = v.findViewById(ViewIds.friendImg);
            friendText = v.findViewById(ViewIds.friendText);
        }

        /**
         * Chooses between an icon and a text bubble for plain items. Text equal to a known content
         * string becomes its image; any other text is shown, with an optional tag prefix stripped
         * and a background chosen from an index after the delimiter.
         */
        void setBirthday(BaseDanmaku danmaku, TextPaint paint) {
            //显示生日祝福的背景
            loveFrameBg.setVisibility(View.VISIBLE);
            //隐藏好友的背景
            friendConstraint.setVisibility(View.INVISIBLE);
            if (paint != null) {
                // Copies the library's paint into the text view so it draws with the same paint
                // settings.
                mText.getPaint().set(paint);
            }
            //防replace，匹配前置逻辑，有匹配的字符
            boolean flag = false;
            // contents and imgS are used as parallel arrays: the index of the first exact text
            // match picks the image, so imgS must be at least as long as contents.
            for (int i = 0; i < DanmakuManager.contents.length; i++) {
                if (TextUtils.equals(DanmakuManager.contents[i], danmaku.text.toString())) {
                    mText.setVisibility(View.GONE);
                    mIcon.setVisibility(View.VISIBLE);
                    mIcon.setImageResource(DanmakuManager.imgS[i]);
                    flag = true;
                    break;
                }
            }
            //非前置的统一用文字显示
            if (!flag) {
                mIcon.setVisibility(View.GONE);
                mText.setVisibility(View.VISIBLE);
                String sourceStr = danmaku.text.toString();
                // Only the first tag kind found is stripped, and String.replace removes every
                // occurrence of it. "hls-love:Hi", then the delimiter, then "2" becomes "Hi" with
                // background bg[2] when bg has more than two entries, and bg[0] otherwise.
                if (sourceStr.contains("hls:")
                        || sourceStr.contains("hls-birthday:")
                        || sourceStr.contains("hls-love:")) {
                    if (sourceStr.contains("hls:")) {
                        sourceStr = sourceStr.replace("hls:", "");
                    } else if (sourceStr.contains("hls-birthday:")) {
                        sourceStr = sourceStr.replace("hls-birthday:", "");
                    } else if (sourceStr.contains("hls-love:")) {
                        sourceStr = sourceStr.replace("hls-love:", "");
                    }
                    // If the string is nothing but the delimiter, split returns an empty array,
                    // and neither branch sets text or background.
                    String[] split = sourceStr.split("a1a2a1a2a1a");
                    if (split.length == 1) {
                        mText.setText(sourceStr);
                        mText.setBackgroundResource(DanmakuManager.bg[0]);
                    } else if (split.length > 1) {
                        mText.setText(split[0]);
                        mText.setBackgroundResource(DanmakuManager.bg[parseBgIndex(split[1])]);
                    }
                } else {
                    // Untagged text keeps its full content and uses the default bubble background.
                    mText.setText(danmaku.text);
                    mText.setBackgroundResource(DrawableIds.danmakuTextBg);
                }

                // Color and size are applied in pixels and only on the text path; with
                // addDanmaku's values that means white at 80 px.
                mText.setTextColor(danmaku.textColor);
                mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, danmaku.textSize);
            }
        }

        /**
         * Returns 0 for anything that is not a valid index: "7" with five backgrounds gives 0,
         * "-1" gives 0, and "abc" logs a warning and gives 0. Out-of-range numbers are not logged.
         */
        private static int parseBgIndex(String value) {
            try {
                int index = Integer.parseInt(value);
                if (index >= 0 && index < DanmakuManager.bg.length) {
                    return index;
                }
            } catch (NumberFormatException e) {
                Log.w("DanmakuFrameLayout", "invalid background index: " + value);
            }
            return 0;
        }

        /**
         * Lays out a card by scene and content. Topic scenes with text use a 963×664 text-only
         * card. hlsFriend and starbucksFriend use a 1412×780 card for text plus image, a 1017×780
         * card for image only, and 963×664 for text only. Any other case leaves the friend group
         * visible with whatever it held.
         */
        void setFriendModel(IDanmakuView danmakuView, final BaseDanmaku danmaku, TextPaint paint) {
            if (danmaku != null && danmaku.obj instanceof HlsAddData) {
                //隐藏生日祝福背景
                final HlsAddData dataObj = (HlsAddData) danmaku.obj;
                loveFrameBg.setVisibility(View.INVISIBLE);
                friendConstraint.setVisibility(View.VISIBLE);
                if (paint != null) {
                    friendText.getPaint().set(paint);
                }

                // Topic scenes are checked first. A topic with empty text falls through to the
                // friend check, matches nothing and changes no card content.
                if (!TextUtils.isEmpty(dataObj.getDanmakutext())
                        && ("hlsTopic".equals(dataObj.getSceneType())
                        || "starbucksTopic".equals(dataObj.getSceneType()))) {
                    // The cast requires the friend group's parent to be a FrameLayout; any other
                    // parameter type throws ClassCastException.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) friendConstraint.getLayoutParams();
                    layoutParams.width = 963;
                    layoutParams.height = 664;
                    layoutParams.topMargin = 100;
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;
                    friendConstraint.setLayoutParams(layoutParams);
                    FrameLayout.LayoutParams bgparams =
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                    friendBg.setLayoutParams(bgparams);
                    // The default background is set first, and the starbucksTopic variant
                    // overrides it; the friend branches follow the same pattern.
                    friendBg.setImageResource(DrawableIds.topicBg);
                    if ("starbucksTopic".equals(dataObj.getSceneType())) {
                        friendBg.setImageResource(DrawableIds.starbucksTopicBg);
                    }
                    friendBg.setScaleType(ImageView.ScaleType.FIT_XY);
                    friendImg.setVisibility(View.GONE);
                    FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    // MATCH_PARENT width replaces the WRAP_CONTENT from the constructor, leaving
                    // 180 px margins on each side.
                    textParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    textParams.gravity = Gravity.CENTER_VERTICAL;
                    textParams.topMargin = 60;
                    textParams.leftMargin = 180;
                    textParams.rightMargin = 180;
                    friendText.setText(dataObj.getDanmakutext());
                    friendText.setTextColor(Color.WHITE);
                    // 52 sp is the base size; the width tiers below raise it: at least 2160 px
                    // gives 70 sp, 1440 to 2159 gives 60 sp, so a 1920-px screen gets 60 sp.
                    friendText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 52);
                    if ("starbucksTopic".equals(dataObj.getSceneType())) {
                        friendText.setTextColor(Color.rgb(1, 105, 80));
                        textParams.topMargin = 30;
                    }
                    // Applied after the starbucksTopic check so that its 30 px top margin takes
                    // effect.
                    friendText.setLayoutParams(textParams);
                    if (getScreenWidth() >= 2160) {
                        friendText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70);
                    } else if (getScreenWidth() >= 1440 && getScreenWidth() < 2160) {
                        friendText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
                    }
                    friendText.setVisibility(View.VISIBLE);
                } else if ("hlsFriend".equals(dataObj.getSceneType())
                        || "starbucksFriend".equals(dataObj.getSceneType())) {
                    if (!TextUtils.isEmpty(dataObj.getDanmakutext())
                            && !TextUtils.isEmpty(dataObj.getImgurl())) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) friendConstraint.getLayoutParams();
                        layoutParams.width = 1412;
                        layoutParams.height = 780;
                        layoutParams.topMargin = 60;
                        layoutParams.gravity = Gravity.CENTER_VERTICAL;
                        friendConstraint.setLayoutParams(layoutParams);

                        FrameLayout.LayoutParams bgparams =
                                new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT);
                        friendBg.setLayoutParams(bgparams);
                        friendBg.setImageResource(DrawableIds.friendImageTextBg);
                        if ("starbucksFriend".equals(dataObj.getSceneType())) {
                            friendBg.setImageResource(DrawableIds.starbucksFriendImageTextBg);
                        }

                        friendBg.setScaleType(ImageView.ScaleType.FIT_XY);

                        //图片的大小
                        FrameLayout.LayoutParams imgParams =
                                new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.WRAP_CONTENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT);
                        // The image box is 420×700, anchored right and vertically centred, 180 px
                        // from the card's right edge.
                        imgParams.width = 420;
                        imgParams.height = 700;
                        imgParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        imgParams.bottomMargin = 40;
                        imgParams.rightMargin = 180;
                        friendImg.setLayoutParams(imgParams);
                        friendImg.setScaleType(ImageView.ScaleType.FIT_XY);
                        friendImg.setUrl(dataObj,danmaku,danmakuView);
                        friendImg.setVisibility(View.VISIBLE);

                        FrameLayout.LayoutParams textParams =
                                new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT);
                        // The text takes a 500 px column on the left, beside the image on the
                        // right.
                        textParams.width = 500;
                        textParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                        textParams.topMargin = 100;
                        textParams.leftMargin = 150;
                        textParams.rightMargin = 10;
                        friendText.setLayoutParams(textParams);
                        friendText.setTextColor(Color.WHITE);
                        friendText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 52);
                        if (getScreenWidth() >= 2160) {
                            friendText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70);
                        } else if (getScreenWidth() >= 1440 && getScreenWidth() < 2160) {
                            friendText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
                        }
                        // The color override follows the size tiers; unlike the text-only card,
                        // this card keeps a 100 px top margin for starbucksFriend too.
                        if ("starbucksFriend".equals(dataObj.getSceneType())) {
                            friendText.setTextColor(Color.rgb(1, 105, 80));
                        }
                        friendText.setText(dataObj.getDanmakutext());
                        friendText.setVisibility(View.VISIBLE);
                    } else if (TextUtils.isEmpty(dataObj.getDanmakutext())
                            && !TextUtils.isEmpty(dataObj.getImgurl())) {
                        // Image-only card: narrower than the text-plus-image card, with the text
                        // view hidden.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) friendConstraint.getLayoutParams();
                        layoutParams.width = 1017;
                        layoutParams.height = 780;
                        layoutParams.topMargin = 60;
                        layoutParams.gravity = Gravity.CENTER_VERTICAL;
                        friendConstraint.setLayoutParams(layoutParams);

                        FrameLayout.LayoutParams bgparams =
                                new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT);
                        friendBg.setLayoutParams(bgparams);
                        friendBg.setImageResource(DrawableIds.friendImageBg);
                        if ("starbucksFriend".equals(dataObj.getSceneType())) {
                            friendBg.setImageResource(DrawableIds.starbucksFriendImageBg);
                        }
                        friendBg.setScaleType(ImageView.ScaleType.FIT_XY);

                        //图片的大小
                        FrameLayout.LayoutParams imgParams =
                                new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.WRAP_CONTENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT);
                        imgParams.width = 420;
                        imgParams.height = 700;
                        imgParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        imgParams.bottomMargin = 40;
                        imgParams.rightMargin = 180;
                        friendImg.setLayoutParams(imgParams);
                        friendImg.setScaleType(ImageView.ScaleType.FIT_XY);
                        friendImg.setUrl(dataObj,danmaku,danmakuView);
                        friendImg.setVisibility(View.VISIBLE);
                        friendText.setVisibility(View.GONE);
                    } else if (!TextUtils.isEmpty(dataObj.getDanmakutext())
                            && TextUtils.isEmpty(dataObj.getImgurl())) {
                        // Text-only friend card; it uses the same size and text placement as the
                        // topic card.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) friendConstraint.getLayoutParams();
                        layoutParams.width = 963;
                        layoutParams.height = 664;
                        layoutParams.topMargin = 100;
                        layoutParams.gravity = Gravity.CENTER_VERTICAL;
                        friendConstraint.setLayoutParams(layoutParams);
                        FrameLayout.LayoutParams bgparams =
                                new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT);
                        friendBg.setLayoutParams(bgparams);
                        friendBg.setImageResource(DrawableIds.friendTextBg);
                        if ("starbucksFriend".equals(dataObj.getSceneType())) {
                            friendBg.setImageResource(DrawableIds.starbucksFriendTextBg);
                        }
                        friendBg.setScaleType(ImageView.ScaleType.FIT_XY);
                        friendImg.setVisibility(View.GONE);
                        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        textParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                        textParams.gravity = Gravity.CENTER_VERTICAL;
                        textParams.topMargin = 60;
                        textParams.leftMargin = 180;
                        textParams.rightMargin = 180;
                        friendText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 52);
                        friendText.setTextColor(Color.WHITE);
                        if (getScreenWidth() >= 2160) {
                            friendText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70);
                        } else if (getScreenWidth() >= 1440 && getScreenWidth() < 2160) {
                            friendText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
                        }
                        if ("starbucksFriend".equals(dataObj.getSceneType())) {
                            friendText.setTextColor(Color.rgb(1, 105, 80));
                            // Changed before setLayoutParams below, so the smaller margin takes
                            // effect.
                            textParams.topMargin = 30;
                        }
                        friendText.setLayoutParams(textParams);

                        friendText.setText(dataObj.getDanmakutext());

                        friendText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Draws a starbucksBirthday item as a text bubble whose background comes from the data's
         * index; the friend group is GONE, not INVISIBLE, so it takes no space.
         */
        void setStarbucksBirthday(BaseDanmaku danmaku, TextPaint paint) {
            //显示生日祝福的背景
            loveFrameBg.setVisibility(View.VISIBLE);
            //隐藏好友的背景
            friendConstraint.setVisibility(View.GONE);
            if (paint != null) {
                // Sets the library's own paint object to size 50 before copying it into the text
                // view.
                paint.setTextSize(50);
                mText.getPaint().set(paint);
            }
            // The index must lie within DanmakuManager.bg: 2 with four backgrounds gives bg[2], 4
            // falls back to the default bubble.
            if (danmaku.obj instanceof HlsAddData
                    && ((HlsAddData) danmaku.obj).getBgIndex() >= 0
                    && ((HlsAddData) danmaku.obj).getBgIndex() < DanmakuManager.bg.length) {
                final HlsAddData dataObj = (HlsAddData) danmaku.obj;
                mText.setBackgroundResource(DanmakuManager.bg[dataObj.getBgIndex()]);
            } else {
                mText.setBackgroundResource(DrawableIds.danmakuTextBg);
            }

            mIcon.setVisibility(View.GONE);
            mText.setVisibility(View.VISIBLE);
            mText.setText(danmaku.text);
            mText.setTextColor(danmaku.textColor);
            // 50 sp replaces the paint size copied above and the item's raw size of 80 from
            // addDanmaku.
            mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        }

    }


}
