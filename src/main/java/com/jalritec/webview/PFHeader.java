/*
 * Custom toolbar that inflates a shared header layout holding a scrolling title, a subtitle, left
 * and right buttons and a segment radio group. Every constructor runs init, which adds the layout,
 * clears the content insets and, on an Activity, turns on status bar tinting. It then looks up the
 * child views and wires both buttons to onClick. Clicks go to an optional PFHeaderListener as left
 * or right events. Callers set the titles and button images through the setters after
 * construction.
 */
package com.jalritec.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.jalritec.common.HandyTextView;
import com.jalritec.common.ScrollingTextView;
import com.ralverio.magiczither.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

@SuppressLint("NewApi")
public class PFHeader extends Toolbar implements View.OnClickListener {

	private LayoutInflater mInflater;
	private View mHeader;
	private ScrollingTextView mStvTitle;
	private HandyTextView mHtvSubTitle;
	private LinearLayout mLayoutTitle;
	private Button mLeftBtn;
	private Button mRightBtn;
	/**
	 * Exposed directly so callers can work with the segment buttons; it is null if the layout has
	 * no such view.
	 */
	public RadioGroup segmentText;

	public Button getmLeftBtn() {
		return mLeftBtn;
	}

	public Button getmRightBtn() {
		return mRightBtn;
	}

	public PFHeader(Context context) {
		super(context);
		init(context);
	}

	public PFHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PFHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		mInflater = LayoutInflater.from(context);
		// Inflated without a parent, so no layout params come from the XML root. The next lines
		// set them by hand before the view is added.
		mHeader = mInflater.inflate(R.layout.common_header, null);
		Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		if (context instanceof Activity) {
			// Inside an Activity, the header width is pinned to the display width in pixels.
			// Otherwise it stays MATCH_PARENT.
			lp.width = ((Activity) context).getWindow().getWindowManager().getDefaultDisplay().getWidth();
		}
		mHeader.setLayoutParams(lp);
		addView(mHeader);
		// Zero insets let the inflated header start at the toolbar's left edge instead of after
		// the default inset.
		setContentInsetsAbsolute(0, 0);
		// Status bar tinting is only turned on from KitKat upward and needs an Activity to reach
		// its window.
		if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager((Activity) context);
			tintManager.setStatusBarTintEnabled(true);
		}
		// Must follow addView, because findViewById only searches views already attached to this
		// toolbar. initEvents must come after it, or the button fields would still be null.
		initViews();
		initEvents();
	}

	private void initEvents() {
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
	}

	private void initViews() {
		mStvTitle = (ScrollingTextView) findViewById(R.id.header_stv_title);
		mHtvSubTitle = (HandyTextView) findViewById(R.id.header_htv_subtitle);
		mLayoutTitle = (LinearLayout) findViewById(R.id.header_layout_title);
		mLeftBtn = (Button) findViewById(R.id.head_button_left);
		mRightBtn = (Button) findViewById(R.id.head_button_right);
		segmentText = (RadioGroup) findViewById(R.id.segment_text);
	}

	/**
	 * A null argument hides its view. A later non-null call sets the text again but does not make
	 * a hidden view visible.
	 */
	public void setDefaultTitle(CharSequence title, CharSequence subTitle) {
		if (title != null) {
			mStvTitle.setText(title);
		} else {
			mStvTitle.setVisibility(View.GONE);
		}

		if (subTitle != null) {
			mHtvSubTitle.setText(subTitle);
		} else {
			mHtvSubTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * The button takes the drawable's intrinsic size, for example a 48 by 48 pixel image gives a
	 * 48 by 48 button. The resource is used as its background.
	 */
	public void setLeftButtonSrc(int id) {
		Drawable mBackDrawable = getResources().getDrawable(id);
		LinearLayout.LayoutParams mBackLayoutParams = new LinearLayout.LayoutParams(
				mBackDrawable.getIntrinsicWidth(),
				mBackDrawable.getIntrinsicHeight());
		mLeftBtn.setLayoutParams(mBackLayoutParams);
		mLeftBtn.setBackgroundDrawable(mBackDrawable);
	}

	/**
	 * Same sizing rule as the left button, applied to the right one.
	 */
	public void setRightButtonSrc(int id) {
		Drawable mBackDrawable = getResources().getDrawable(id);
		LinearLayout.LayoutParams mBackLayoutParams = new LinearLayout.LayoutParams(
				mBackDrawable.getIntrinsicWidth(),
				mBackDrawable.getIntrinsicHeight());
		mRightBtn.setLayoutParams(mBackLayoutParams);
		mRightBtn.setBackgroundDrawable(mBackDrawable);
	}

	private PFHeaderListener listener;

	public void setListener(PFHeaderListener listener) {
		this.listener = listener;
	}

	/**
	 * Routes clicks by view id. A click is ignored when no listener has been set.
	 */
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.head_button_left) {
			if (listener != null) {
				listener.onLeftClicked();
			}

		} else if (vid == R.id.head_button_right) {
			if (listener != null) {
				listener.onRightClicked();
			}

		}
	}

	/**
	 * Receives the header's button clicks, one method for each side.
	 */
	public interface PFHeaderListener {
		public void onLeftClicked();

		public void onRightClicked();
	}
}
