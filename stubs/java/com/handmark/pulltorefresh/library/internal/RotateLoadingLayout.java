/*
 * Stand-in for the pull-to-refresh library's rotating loading layout (see PullToRefreshBase): a
 * FrameLayout with a label for each state and an arrow that the pull rotates.
 */
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class RotateLoadingLayout extends FrameLayout {
    private final TextView mArrow;
    private final TextView mLabel;

    /**
     * The scrollDirection and attrs arguments are never read here. A horizontal layout or styling
     * from attrs has no effect, unlike the library's layout, which uses both.
     */
    public RotateLoadingLayout(Context context, PullToRefreshBase.Mode mode,
            PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        mArrow = new TextView(context);
        mArrow.setText(mode == PullToRefreshBase.Mode.PULL_FROM_END ? "↑" : "↓");
        mArrow.setTextColor(Color.DKGRAY);
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.DKGRAY);
        row.addView(mArrow);
        row.addView(mLabel);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        reset();
    }

    public final void reset() {
        mArrow.setRotation(0);
        mLabel.setText("下拉刷新");
    }

    public final void pullToRefresh() {
        mLabel.setText("下拉刷新");
    }

    public final void releaseToRefresh() {
        mLabel.setText("松开刷新");
    }

    public final void refreshing() {
        mLabel.setText("正在刷新…");
    }

    public final void onPull(float scaleOfLayout) {
        mArrow.setRotation(Math.min(scaleOfLayout, 1f) * 180f);
    }
}
