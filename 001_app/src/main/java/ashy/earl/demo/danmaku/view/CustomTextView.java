/*
 * Custom view that paints one string, with a layout chosen by the screen count given to
 * setScreenIndex. setScreenIndex must run first, because it sets the text, the paint and the
 * dimensions, and onDraw draws nothing while the text is empty. A negative count stacks centred
 * lines on one screen. Counts 2, 3 and 4 draw the whole string at fixed spots. Any other count
 * centres the string across a row of that many screens, and each view draws only the slice that
 * falls on its own index.
 */
package ashy.earl.demo.danmaku.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import com.dorsazo.player.base.app.AppContext;

/**
 * 自定义弹幕的view
 */
public class CustomTextView extends View {
    /**
     * Configured only in setScreenIndex, so before that call it uses the default Paint settings.
     */
    private final Paint mPaint = new Paint();
    /**
     * The position of this view in the row of screens. Together with mWidth it gives the
     * horizontal offset of this screen's slice.
     */
    private int mIndex = 0;
    /**
     * Starts at 1, so a view that has not been configured uses the spanning branch as a single
     * screen.
     */
    private int totalScreen = 1;
    private String mText;
    private int mWidth = 1920;
    /**
     * Public and assigned directly in setScreenIndex, where one wxName key scales it up.
     */
    public int mHeight = 1080;

    private final StringBuilder text = new StringBuilder();

    public CustomTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (TextUtils.isEmpty(mText)) {
            return;
        }
        char[] chars = mText.toCharArray();

        // Negative counts mean a stacked layout on one screen. At most four characters go on one
        // line, and longer text is split after the fourth character.
        if (totalScreen < 0) {
            if (chars.length <= 4) {
                //不超过四个字时只绘制一行
                String substring;
                // The line is centred using the measured width of the whole string. For example, a
                // width of 840 on a 1920 screen starts at 540, with a baseline of 1080 * 3/5 - 20
                // = 628.
                float measureText = mPaint.measureText(mText);
                float startX_ = (mWidth - measureText) / 2f;
                // From here each character is stepped by the width of one "正" glyph. This keeps
                // slicing simple, but it matches the centred width only for glyphs of that width.
                measureText = mPaint.measureText("正");
                float operateY_ = mHeight / 5f * 3 - 20;
                float operateX_ = startX_;
                substring = "";
                for (int i = 0; i < chars.length; i++) {
                    float charStartX;
                    charStartX = i * measureText + startX_;
                    // Skips characters that start more than one glyph past the right edge or one
                    // glyph or more left of zero, so only characters that can be seen are joined.
                    if (charStartX > mWidth + measureText) {
                        continue;
                    }
                    if (charStartX <= -measureText) {
                        continue;
                    }
                    substring += chars[i];
                    // When a character starts partly off the left edge, the text is anchored there
                    // so that the clipped character keeps its place. Otherwise the centred start
                    // is used.
                    if (charStartX > -measureText && charStartX <= 0) {
                        operateX_ = charStartX;
                    }
                }
                canvas.drawText(substring, operateX_, operateY_, mPaint);
            } else {
                String substring;
                //取前四个字绘制；
                float measureText = mPaint.measureText("正") * 4;
                float startX_ = (mWidth - measureText) / 2f;
                measureText = mPaint.measureText("正");
                float operateY_ = mHeight / 5f * 2 - 20;
                float operateX_ = startX_;
                substring = "";
                for (int i = 0; i < 4; i++) {
                    float charStartX;
                    charStartX = i * measureText + startX_;
                    if (charStartX > mWidth + measureText) {
                        continue;
                    }
                    if (charStartX <= -measureText) {
                        continue;
                    }
                    substring += chars[i];
                    if (charStartX > -measureText && charStartX <= 0) {
                        operateX_ = charStartX;
                    }
                }
                canvas.drawText(substring, operateX_, operateY_, mPaint);

                canvas.save();

                //绘制前四个字之后的其他字
                measureText = (chars.length - 4) * measureText;
                startX_ = (mWidth - measureText) / 2f;
                measureText = mPaint.measureText("正");
                operateY_ = mHeight / 5f * 4 - 20;
                operateX_ = startX_;
                substring = "";
                for (int i = 4; i < chars.length; i++) {
                    float charStartX;
                    charStartX = (i - 4) * measureText + startX_;
                    if (charStartX > mWidth + measureText) {
                        continue;
                    }
                    if (charStartX <= -measureText) {
                        continue;
                    }
                    substring += chars[i];
                    if (charStartX > -measureText && charStartX <= 0) {
                        operateX_ = charStartX;
                    }
                }
                canvas.drawText(substring, operateX_, operateY_, mPaint);
                canvas.save();
            }
        } else if (totalScreen == 2) {
            //绘制一行的情况；只绘制一行
            float operateY_ = mHeight / 2f;
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < chars.length; i++) {
                s.append(chars[i]);
            }
            canvas.drawText(s.toString(), 30, operateY_, mPaint);
        } else if (totalScreen == 3) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < chars.length; i++) {
                s.append(chars[i]);
            }
            canvas.drawText(s.toString(), 600, 526, mPaint);
        } else if (totalScreen == 4) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < chars.length; i++) {
                s.append(chars[i]);
            }
            canvas.drawText(s.toString(), 800, 800, mPaint);
        } else {
            //文字横跨多个屏幕，只绘制本屏幕对应的部分
            float measureText = mPaint.measureText(mText);
            float startX_ = (totalScreen * mWidth - measureText) / 2f;
            if (startX_ >= (mIndex + 1) * mWidth) {
                return;
            }
            // Converts to this screen's own coordinates. For example, with 5 screens of 1920, text
            // 4200 wide starts at 2700. Screen 1 gets 780 and draws characters 0 to 6. Screen 2
            // gets -1140 and starts at character 5, at x -90.
            startX_ = startX_ - mWidth * mIndex;
            measureText = mPaint.measureText("正");
            float operateY_ = mHeight / 2f - 20;
            if (totalScreen == 3) {
                operateY_ = mHeight / 3f - 20;
            }
            float operateX_ = startX_;
            String substring = "";
            for (int i = 0; i < chars.length; i++) {
                float charStartX;
                charStartX = i * measureText + startX_;
                if (charStartX > mWidth + measureText) {
                    continue;
                }
                if (charStartX <= -measureText) {
                    continue;
                }
                substring += chars[i];
                if (charStartX > -measureText && charStartX <= 0) {
                    operateX_ = charStartX;
                }
            }
            canvas.drawText(substring, operateX_, operateY_, mPaint);
        }
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Uses a 1920x1080 screen and no wxName, so the empty-name font branch applies.
     */
    public void setScreenIndex(int indexOf, int totalCount, String name) {
        setScreenIndex(indexOf, totalCount, name, 1920, 1080);
    }

    public void setScreenIndex(int indexOf, int totalCount, String name, int width, int height) {
        setScreenIndex(indexOf, totalCount, null, name, width, height);
    }

    /**
     * Every call rebuilds the paint from scratch: size 210, white and bold, then the later
     * branches override it. Each branch that loads a font creates a new Typeface from the assets
     * on every call.
     */
    public void setScreenIndex(int indexOf, int totalCount, String wxName, String name, int width, int height) {
        mIndex = indexOf;
        totalScreen = totalCount;
        mText = name;
        if (totalCount == 4 || totalCount == 5) {
            mPaint.setTextSize(210);
        }
        mPaint.setTextSize(210);
        mPaint.setColor(Color.WHITE);
        mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // A null or empty wxName replaces the bold default with the "black.ttf" asset font.
        if (TextUtils.isEmpty(wxName)) {
            Typeface typeface = Typeface.createFromAsset(AppContext.getContext().getAssets(), "black.ttf");
            mPaint.setTypeface(typeface);
        } else if (TextUtils.equals(wxName, "starbucksBirthday") || TextUtils.equals(wxName, "starbucksBirthday") || TextUtils.equals(wxName, "starbucksFriend") || TextUtils.equals(wxName, "starbucksPrize")) {
            Typeface typeface = Typeface.createFromAsset(AppContext.getContext().getAssets(), "AaHouDiHei-2.ttf");
            mPaint.setTypeface(typeface);
            if (width >= 2160) {
                mPaint.setTextSize(700);
            } else if (width >= 1440 && width < 2160) {
                mPaint.setTextSize(500);
            } else {
                mPaint.setTextSize(380);
            }
            // One key uses a smaller size ladder. For example, a width of 1920 gives 400 instead
            // of 500.
            if (TextUtils.equals(wxName, "starbucksPrize")) {
                if (width >= 2160) {
                    mPaint.setTextSize(580);
                } else if (width >= 1440 && width < 2160) {
                    mPaint.setTextSize(400);
                } else {
                    mPaint.setTextSize(280);
                }
            }
            if (TextUtils.equals(wxName, "starbucksBirthday")) {
                mPaint.setColor(Color.rgb(1, 105, 80));
            }
        }

        // Runs after the wxName branches, so for counts 2, 3 and 4 this font, the size 400 and the
        // green colour always win.
        if (totalScreen == 2 || totalScreen == 4 || totalScreen == 3) {
            Typeface typeface = Typeface.createFromAsset(AppContext.getContext().getAssets(), "xqzpjt-REGULAR.ttf");
            mPaint.setTypeface(typeface);
            mPaint.setTextSize(400);
            mPaint.setColor(Color.rgb(95, 142, 28));
        }
        mWidth = width;
        mHeight = height;
        // For this key the stored height is scaled up, for example 1080 becomes (int) 1204.2 =
        // 1204. This moves the height-based baselines down.
        if (TextUtils.equals(wxName, "starbucksPrize")) {
            mHeight = (int) (mHeight * 1.115);
        }
        // Requests a redraw through postInvalidate, which may be called from a thread other than
        // the UI thread, so the new text and paint show on the next onDraw.
        postInvalidate();
    }
}
