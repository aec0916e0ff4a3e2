/*
 * Each constructor runs init after the TextView constructor, so a view made in code or inflated
 * from a layout gets the same marquee setup.
 */
package com.jalritec.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line title that scrolls as a marquee when it is too long, without needing focus.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
        init();
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee without end.
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public boolean isFocused() {
        // Reporting focus at all times keeps the marquee moving.
        return true;
    }
}
