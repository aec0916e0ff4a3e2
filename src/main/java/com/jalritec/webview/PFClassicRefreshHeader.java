/*
 * Lets a rotating loading layout from one pull-to-refresh library serve as the header of another
 * library's PtrFrameLayout. Each frame lifecycle callback maps to one state method of the layout,
 * and reset is used both for reset and for refresh completion. While the user is dragging,
 * position changes drive the pull animation and switch between the pull and release prompts.
 */
package com.jalritec.webview;

import android.content.Context;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.RotateLoadingLayout;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class PFClassicRefreshHeader extends RotateLoadingLayout implements
		PtrUIHandler {

	public PFClassicRefreshHeader(Context context) {
		// Fixed to the pull-from-start, vertical setup, with no XML attributes.
		super(context, PullToRefreshBase.Mode.PULL_FROM_START, PullToRefreshBase.Orientation.VERTICAL, null);
	}

	@Override
	public void onUIReset(PtrFrameLayout ptrFrameLayout) {
		reset();
	}

	@Override
	public void onUIRefreshPrepare(PtrFrameLayout ptrFrameLayout) {
		pullToRefresh();
	}

	@Override
	public void onUIRefreshBegin(PtrFrameLayout ptrFrameLayout) {
		refreshing();
	}

	@Override
	public void onUIRefreshComplete(PtrFrameLayout ptrFrameLayout) {
		reset();
	}

	@Override
	public void onUIPositionChange(PtrFrameLayout ptrFrameLayout,
			boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
		// Position changes without a touch, such as the spring-back after release, leave the
		// header as it is.
		if (isUnderTouch) {
			int mOffsetRefresh = ptrFrameLayout.getOffsetToRefresh();
			final int currentPosition = ptrIndicator.getCurrentPosY();
			// Example: with a refresh offset of 100 and a position of 50, the scale is 0.5. At 150
			// the scale is 1.5 and the release prompt shows.
			final float scale = (float) Math.abs(currentPosition)
					/ mOffsetRefresh;
			onPull(scale);
			if (currentPosition > mOffsetRefresh) {
				releaseToRefresh();
			} else {
				pullToRefresh();
			}
		}

	}
}
