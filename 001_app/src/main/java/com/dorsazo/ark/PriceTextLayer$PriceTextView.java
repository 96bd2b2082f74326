/*
 * A plain view that stores a text scale and redraws only when setTextScale receives a different
 * value.
 */
package com.dorsazo.ark;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class PriceTextLayer$PriceTextView extends View {
    
    public PriceTextLayer$PriceTextView(Context context) { super(context); }

    private float textScale;
    
    public void setTextScale(float scale) {
        if (textScale == scale) { return; }
        textScale = scale;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
    }


}
