/*
 * Callback that gets true when the dialog is confirmed and false when it is cancelled.
 */
package com.jalritec.menu;

public interface OnEnsureListener {
	public void ensure(boolean isOK);
}
