/*
 * Builds a modal dialog from a fixed layout with a title, body text and two buttons, and reports
 * which button closed it. The constructor sets up the views, routes both buttons to this object's
 * onClick and fills in the texts. Callers can then set a listener and button labels before calling
 * showDialog.
 */
package com.jalritec.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralverio.magiczither.R;

public class DialogCreator implements View.OnClickListener {

	/**
	 * Optional; while it is null, either button still closes the dialog but nobody is told.
	 */
	private OnEnsureListener onEnsureListener;

	private Dialog dialog;
	private TextView dialog_title;
	private TextView dialog_content;

	public DialogCreator(Context context, String title, String content) {
		dialog = new Dialog(context, R.style.qq_dialog_style);
		dialog.setContentView(R.layout.system_dialog);
		dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
		dialog_content = (TextView) dialog.findViewById(R.id.dialog_content);

		dialog.findViewById(R.id.dialog_ensure).setOnClickListener(this);
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(this);
		// Only outside touches are blocked; a back-key cancel skips onClick, so the listener is
		// not called then.
		dialog.setCanceledOnTouchOutside(false);
		initDataSet(title, content);
	}

	public void setOnEnsureListener(OnEnsureListener onEnsureListener) {
		this.onEnsureListener = onEnsureListener;
	}

	private void initDataSet(String title, String content) {
		dialog_title.setText(title);
		dialog_content.setText(content);
	}

	/**
	 * Looks the button up again on each call instead of keeping a field for it.
	 */
	public void setEnsureButtonText(CharSequence content) {
		((Button) dialog.findViewById(R.id.dialog_ensure)).setText(content);
	}

	public void setCanelButtonText(CharSequence content) {
		((Button) dialog.findViewById(R.id.dialog_cancel)).setText(content);
	}

	public void showDialog() {
		if (dialog != null) {
			dialog.show();
		}
	}

	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before the listener runs, with true for the ensure button and
		// false for cancel.
		int vid = v.getId();
		if (vid == R.id.dialog_ensure) {
			dismissDialog();
			if (onEnsureListener != null) {
				onEnsureListener.ensure(true);
			}
		} else if (vid == R.id.dialog_cancel) {
			dismissDialog();
			if (onEnsureListener != null) {
				onEnsureListener.ensure(false);
			}
		}
	}

}
