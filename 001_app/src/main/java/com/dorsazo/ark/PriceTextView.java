/*
 * Draws price labels from RenderResources directly on a canvas. Each group under an all-digit key
 * holds mappings whose currency, integer, dot and decimal texts are drawn left to right.
 * setContent triggers layout, and onMeasure fixes the view scale from the view size and design
 * size. onDraw skips mappings already listed in the animation index, measures each part with the
 * shared paint and centers it just after the previous part.
 */
package com.dorsazo.ark;

import com.dorsazo.ark2.PriceMapping;
import com.dorsazo.ark2.RenderResources;
import com.dorsazo.ark2.Symbol;
import com.dorsazo.ark2.TextData;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.util.HashMap;

public class PriceTextView extends View {

    private RenderResources content;
    Paint paint;
    private float scale;
    private HashMap cache;

    /**
     * Returns true for an empty string too, so an empty group key is still drawn.
     */
    private boolean isDigits(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Measures at the raw design font size with a throwaway Paint, and the results are only
     * logged. Like measureScaled, it uses the "DIN Black" typeface when the font family list is
     * empty.
     */
    private Rect measureUnscaled(TextData textData) {
        Paint paint = new Paint();
        paint.setTextSize(textData.layoutInput.fontSize);
        paint.setColor(textData.layoutInput.colorIndex);
        paint.setTextAlign(Paint.Align.CENTER);
        if (textData.layoutInput.fontFamilyList.isEmpty()) {
            paint.setTypeface(content.getTypeface("DIN Black"));
        } else {
            paint.setTypeface(content.getTypeface(textData.layoutInput.fontFamilyList.get(0)));
        }

        Rect bound = new Rect();
        paint.getTextBounds(textData.originalText, 0, textData.originalText.length(), bound);
        return bound;
    }

    /**
     * Configures the shared paint for drawing at design font size times view scale times the
     * symbol scale, e.g. 20 × 2 × 0.5 = 20px. The paint keeps this state, so each part must be
     * measured right before it is drawn.
     */
    private Rect measureScaled(TextData textData, float scale) {
        this.paint.setTextSize(textData.layoutInput.fontSize * this.scale * scale);
        this.paint.setColor(textData.layoutInput.colorIndex);
        this.paint.setTextAlign(Paint.Align.CENTER);
        if (textData.layoutInput.fontFamilyList.isEmpty()) {
            this.paint.setTypeface(content.getTypeface("DIN Black"));
        } else {
            this.paint.setTypeface(content.getTypeface(textData.layoutInput.fontFamilyList.get(0)));
        }

        Rect bound = new Rect();
        this.paint.getTextBounds(textData.originalText, 0, textData.originalText.length(), bound);
        return bound;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int i = 0;
        if (content == null || content.getPriceGroups().isEmpty()) {
            return;
        }
        // Mappings whose currency text id is a key of animationIndex are skipped below.
        cache = content.animationIndex;

        for (String key : content.getPriceGroups().keySet()) {
            if (!isDigits(key)) {
                continue;
            }

            for (PriceMapping m : content.getPriceGroups().get(key)) {
                if (cache != null && cache.containsKey(m.currencyText.id)) {
                    continue;
                }

                
                Rect current = measureUnscaled(m.currencyText);
                Rect integer = measureUnscaled(m.integerText);
                Rect dotRect = measureUnscaled(m.dotText);
                Rect decimal = measureUnscaled(m.decimalsText);
                int width = current.width() + integer.width() + dotRect.width()
                        + decimal.width();
                Log.d("PriceTextView", "TextLayer() text =  " + m.currencyText.originalText
                        + m.integerText.originalText + m.dotText.originalText
                        + m.decimalsText.originalText);
                Log.d("PriceTextView", "TextLayer() total = " + width);
                Log.d("PriceTextView", "TextLayer() current = " + current.width());
                Log.d("PriceTextView", "TextLayer() integer = " + integer.width());
                Log.d("PriceTextView", "TextLayer() dotRect = " + dotRect.width());
                Log.d("PriceTextView", "TextLayer() decimalRect = " + decimal.width());
                Symbol symbol = m.symbol;
                float symbolWidth = symbol.width;
                // transform[0] scales the fonts, while transform[4] and transform[5] give the
                // origin; adding the symbol height moves dy from the symbol's top edge to its
                // bottom.
                float[] transform = symbol.transform;
                float dx = transform[4];
                float dy = transform[5] + symbol.height;
                String horizontal = m.horizontalAlignment;
                TextData currencyText = m.currencyText;
                Rect currencyScaled = this.measureScaled(currencyText, transform[0]);
                String text = m.currencyText.originalText;
                // centered prices shift right by the currency font size
                if ("center".equals(horizontal)) {
                    dx += currencyText.layoutInput.fontSize;
                }
                // With Align.CENTER the x passed is the text's center, so half the measured width
                // is added to the left edge. The y subtracts the first child's vertical
                // translation before scaling.
                canvas.drawText(text, this.scale * dx + currencyScaled.width() / 2,
                        (dy - m.currencyText.children.get(0).transform.affine.matrix[5]) * this.scale,
                        this.paint);
                TextData iText = m.integerText;
                Rect integerScaled = this.measureScaled(iText, transform[0]);
                text = iText.originalText;
                if (text.contains("售罄")) {
                    this.paint.setFakeBoldText(true);
                    text = text.replace("售罄", "售罄");
                }
                // Each part starts where the previous ones end. For example, with dx 100, scale 2
                // and widths 20, 60, 10 and 30, the centers fall at 210, 250, 285 and 305.
                float iX = this.scale * dx + currencyScaled.width() + integerScaled.width() / 2;
                // Integer, dot and decimals share one baseline, one symbol height below dy, which
                // is two heights below the symbol's top.
                float baseLineY = dy + m.symbol.height;
                canvas.drawText(text, iX, this.scale * baseLineY, this.paint);
                // Reset so bold does not carry over to the dot and decimal parts.
                this.paint.setFakeBoldText(false);
                TextData dText = m.dotText;
                String str = dText.originalText;
                Rect dotScaled = this.measureScaled(dText, transform[0]);
                float dX = this.scale * dx + currencyScaled.width() + integerScaled.width()
                        + dotScaled.width() / 2;
                canvas.drawText(str, dX, this.scale * baseLineY, this.paint);
                TextData sText = m.decimalsText;
                Rect decimalScaled = this.measureScaled(sText, transform[0]);
                float sX = dx * this.scale + currencyScaled.width() + integerScaled.width()
                        + dotScaled.width() + decimalScaled.width() / 2;
                canvas.drawText(sText.originalText, sX, baseLineY * this.scale, this.paint);
                i += 1;
            }
        }

        Log.d("PriceTextView", "setContent()  "+ i );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w;
        if (this.content == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // Same aspect-preserving fit as ArkView, so positions line up with the layer tree
            // drawn at the same size.
            scale = Math.min((float)w / this.content.root.width, (float)h / this.content.root.height);

            setMeasuredDimension(w, h);
        }

    }

    public PriceTextView(Context context) {
        super(context);
        this.paint = new Paint(1);
        this.scale = 1.0f;
    }
    public void setContent(RenderResources content) {
        this.content = content;
        this.requestLayout();
    }
}
