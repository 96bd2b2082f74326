/*
 * Draws its text with a white outline. Each onDraw first paints the text with a 5-pixel white
 * stroke, then lets the normal TextView drawing fill the glyphs on top. A second TextView,
 * outlineTextView, gets a 50-pixel white stroke paint. It is kept in step with this view's text,
 * measure specs, layout bounds and layout params.
 */
package ashy.earl.demo.danmaku.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 描边 TextView
 */
public class StrokeTextView extends androidx.appcompat.widget.AppCompatTextView {
    /**
     * Created on the first draw and reused, then refreshed from the current text paint on every
     * draw.
     */
    private TextPaint strokePaint;

    private TextView outlineTextView = null;

    public StrokeTextView(Context context) {
        super(context);
        outlineTextView = new TextView(context);
        init();
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlineTextView = new TextView(context, attrs);
        init();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        outlineTextView = new TextView(context, attrs, defStyle);
        init();
    }

    /**
     * Sets up the helper view's paint and is called from every constructor after outlineTextView
     * exists. Gravity is copied only here, so later gravity changes are not passed on.
     */
    public void init() {
        TextPaint tp1 = outlineTextView.getPaint();
        tp1.setStrokeWidth(50);
        tp1.setStyle(Paint.Style.STROKE);
        outlineTextView.setTextColor(Color.parseColor("#ffffff"));
        outlineTextView.setGravity(getGravity());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokePaint == null) {
            strokePaint = new TextPaint();
        }
        Paint p = getPaint();
        strokePaint.setTextSize(p.getTextSize());
        strokePaint.setFlags(p.getFlags());
        strokePaint.setAlpha(p.getAlpha());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.parseColor("#ffffff")); //字体边缘颜色
        strokePaint.setStrokeWidth(5);
        String t = getText().toString();

        // Centers the string horizontally by hand. Example: a width of 200 and a text width of 120
        // give x = 40. The whole string is drawn on one line at the first baseline.
        canvas.drawText(t, (getWidth() - getPaint().measureText(t)) / 2,
                getBaseline(), strokePaint);
        // Drawn after the stroke, so the filled text covers its inner half and only the outer edge
        // shows as an outline.
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        outlineTextView.layout(left, top, right, bottom);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final CharSequence tt = outlineTextView.getText();

        // Copies the text only when it has changed, and requests a redraw in that case.
        if (tt == null || !tt.equals(getText())) {
            outlineTextView.setText(getText());
            postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        outlineTextView.measure(widthMeasureSpec, heightMeasureSpec);//测量尺寸
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        outlineTextView.setLayoutParams(params);
    }

}
