package com.dalmetec.interaction.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The cover screen's image button (the store button), inflated from its layout.
 */
public class EarlImageButton extends ImageButton {
    public EarlImageButton(Context context) {
        super(context);
    }

    public EarlImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
