/*
 * Reuses CustomDialog and swaps in the update_dialog layouts, chosen by screen width in dp.
 */
package cn.seldanix.custom_dialog;

import android.content.Context;

public class CustomUpdateDialog extends CustomDialog{
	protected CustomUpdateDialog(){
		
	}

	
    public static class Builder extends CustomDialog.Builder{
    	public Builder(Context context) {
			super(context);
		}

    	@Override
    	protected int getDialogViewResId(){
    		int resid;
    		float screen_width_dp = getScreenWidthDp();
    		// For example, 960 dp gives update_dialog_960, 1920 dp gives update_dialog_1080p, and
    		// 1280 dp gives update_dialog.
    		if(screen_width_dp > 1900)
    			resid = R.layout.update_dialog_1080p;
    		else if (screen_width_dp < 1000){
    			resid = R.layout.update_dialog_960;
    		}else {
    			resid = R.layout.update_dialog;
    		}
    		
    		return resid;
    	}
 
    }
	
}
