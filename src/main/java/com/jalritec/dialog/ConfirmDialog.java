/*
 * Builds a one-button message dialog: Builder creates the dialog with a fixed style, collects
 * title, content and button text, and create() inflates the layout and binds them. Setters must be
 * called before create(), because initView reads the fields only then. One cancelable flag
 * controls both outside-touch dismissal and the back key.
 */
package com.jalritec.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralverio.magiczither.R;

public class ConfirmDialog extends Dialog {  
	  
    CustomDialogInterface btnSingleOnClickListener; 
    private CharSequence title;  
    private CharSequence btnText;  
    private CharSequence content;
    /**
     * Copied from Builder in create(); when false, onBackPressed ignores the back key.
     */
    private boolean cancelAbe = true;
  
    /**
     * Constructors are private, so dialogs come only from Builder.
     */
    private ConfirmDialog(Context context) {  
        super(context);  
    }  
  
    private ConfirmDialog(Context context, int theme) {  
        super(context, theme);  
    }  
    
    @Override
    public void onBackPressed() {
    	if (cancelAbe) {
    		super.onBackPressed();
    	} 
    }
  
    public static class Builder {  
        private Context context;  

        private boolean cancelAble = true;
        ConfirmDialog dialog;
  
        public Builder(Context context) {  
            this.context = context;  
            // The dialog exists from construction on, so each setter writes straight into its
            // fields.
            dialog = new ConfirmDialog(context, R.style.qq_dialog_style);  
        }  
  
        public Builder setTitle(CharSequence title) {  
            dialog.title = title;  
            return this;  
        }  
        
        public Builder setContent(CharSequence content) {
        	dialog.content = content;
        	return this;
        }

        public Builder setSingleButton(CharSequence text, CustomDialogInterface onClickListenter) {
        	dialog.btnText = text;
        	dialog.btnSingleOnClickListener = onClickListenter;
        	return this;
        }

        /**
         * Calling create() again re-inflates the layout into the same dialog instance.
         */
        public ConfirmDialog create() {  
        	initView();
            dialog.setCanceledOnTouchOutside(cancelAble);
            dialog.cancelAbe = cancelAble;
            return dialog;  
        }
        
        public Builder setCancelAble(boolean value) {
        	cancelAble = value;
        	return this;
        }
        
        private void initView() {
        	dialog.setContentView(R.layout.confirm_dialog);  
            TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
            TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
            Button btnSingle = (Button) dialog.findViewById(R.id.btnSingle);
  
            tvTitle.setText(dialog.title);
            tvContent.setText(dialog.content);
            btnSingle.setText(dialog.btnText);

            // On ACTION_UP the callback runs first and then the dialog closes, even with no
            // callback set; returning false leaves the touch to the button's own handling.
            btnSingle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                	// Only btnSingle has this listener, so the default branch never acts.
                	switch (v.getId()) {
                	case R.id.btnSingle:
                        if (MotionEvent.ACTION_UP == event.getAction()) {  
                        	if (dialog.btnSingleOnClickListener != null) {
                            	dialog.btnSingleOnClickListener.onClick(v);
                        	}
                            dialog.dismiss();  
                        }  
                		break;

					default:
						break;
					}
                    return false;
                }  
            });  
        }
    }  
}
