/*
 * Callback given the touched view when a dialog's single button is released.
 */
package com.jalritec.dialog;

import android.view.View;

public interface CustomDialogInterface {
	public void onClick(View view);
	
}
