/*
 * Stand-in for the Android support library's Toolbar (Google's repository is not reachable
 * here): a FrameLayout whose content insets are its left and right padding.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Toolbar extends FrameLayout {
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Insets become padding here. The support Toolbar keeps them apart from padding.
     */
    public void setContentInsetsAbsolute(int contentInsetLeft, int contentInsetRight) {
        setPadding(contentInsetLeft, getPaddingTop(), contentInsetRight, getPaddingBottom());
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
