/*
 * A SwipeRefreshLayout subclass that only forwards its two constructors, so it behaves exactly
 * like its parent.
 */
package com.brirolor.global.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MSwipeRefreshLayout extends SwipeRefreshLayout {

    public MSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
