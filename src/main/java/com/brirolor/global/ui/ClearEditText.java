package com.brirolor.global.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear icon at its end; touching the icon empties the text.
 */
public class ClearEditText extends EditText {

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable clear = getCompoundDrawablesRelative()[2];
        // Distance from the start edge, so the end icon is found in RTL layouts too.
        float x = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? getWidth() - event.getX() : event.getX();
        if (clear != null && event.getAction() == MotionEvent.ACTION_UP && x >= getWidth() - getTotalPaddingEnd()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
