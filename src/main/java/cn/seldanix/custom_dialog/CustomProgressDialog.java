/*
 * Places a progress bar inside the dialog layout that CustomDialog.Builder picks for the screen,
 * and lets callers update its value.
 */
package cn.seldanix.custom_dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class CustomProgressDialog extends CustomDialog {
	private ProgressBar mProgressBar;
	private Context mContext;
	
	@SuppressLint("InflateParams")
	public CustomProgressDialog(Context context) {
		mContext = context;
		// The builder is used only to get the layout resource id; none of its build steps are
		// called.
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		
		int resid = builder.getDialogViewResId();
				
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(resid, null);
		ViewGroup content = (ViewGroup) layout.findViewById(R.id.content);
		mProgressBar = (ProgressBar)inflater.inflate(R.layout.progress_layout, null);
		content.addView(mProgressBar);
		
		setView(layout);
	}
	
	/**
	 * Forwards the value to the ProgressBar added to the content view in the constructor.
	 */
	public void setProgress(int value) {
		mProgressBar.setProgress(value);
	}
}
