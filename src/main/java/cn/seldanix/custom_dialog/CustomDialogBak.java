/*
 * Builds Android dialogs from inflated layouts. The nested Builder collects a title, a message or
 * content view, button texts and DialogInterface listeners through chained setters. One of three
 * build methods then inflates a layout, fills its views, and makes each button click call its
 * listener with the new dialog and a BUTTON_* constant. The static factories only chain those
 * setters and call the matching build method. create and updateCreate first read the display
 * metrics and pick one of three layout variants by screen width in density-independent units, and
 * the buttons' focus listeners swap backgrounds by the same thresholds.
 */
package cn.seldanix.custom_dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialogBak extends Dialog {

	private static final String TAG = "CustomDialogBak";
	
	private static final int CUSTOM_DIALOG = 0x1;
	private static final int DEFAULT_DIALOG = 0x2;
	

	/**
	 * Root of the inflated layout, set by create and updateCreate through setRootViewHanlder.
	 * getButton searches it, so it must be set before getButton is called or the lookup
	 * dereferences null.
	 */
	private View mRootView = null;

    public CustomDialogBak(Context context) {
        super(context);
    }

    public CustomDialogBak(Context context, int theme) {
        super(context, theme);
    }
    
    public void setRootViewHanlder(View root_view){
    	mRootView = root_view;
    }
    
    /**
     * Maps DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE to the dialog_negativeButton and
     * dialog_positiveButton views of the stored layout; any other value, such as BUTTON_NEUTRAL,
     * returns null.
     */
    public Button getButton(int button_id){
    	if(button_id == DialogInterface.BUTTON_NEGATIVE)
    		return (Button)mRootView.findViewById(R.id.dialog_negativeButton);
    	else if(button_id == DialogInterface.BUTTON_POSITIVE)
    		return (Button)mRootView.findViewById(R.id.dialog_positiveButton);
    	
    	return null;
    }
    
    /**
     * Two-button path. create hides the title row when title is null and hides a button when its
     * text is null. A null listener leaves that button shown but with no click or focus handler.
     */
    static public Dialog CreateDialog(Context context, String title,String content, String pos_text, 
    		                                          String neg_text, final OnClickListener pos_listener, final OnClickListener neg_listener){
    	Builder customBuilder = new Builder(context);
        
        customBuilder.setTitle(title)
                     .setMessage(content)
                     .setPositiveButton(pos_text, pos_listener)
                     .setNegativeButton(neg_text, neg_listener);
        return customBuilder.create();
    }
    
    /**
     * Builds the three-button exit-sender dialog through exitSenderCreate, which has no title and
     * checks neither texts nor listeners for null, so each listener here is called directly when
     * its button is clicked.
     */
    static public Dialog CreateExitSenderDialog(Context context, String content, String pos_text, 
    		                                          String neg_text, String exit_sender_text, final OnClickListener pos_listener, final OnClickListener neg_listener, final OnClickListener exit_sender_listener){
        
        Builder customBuilder = new Builder(context);
        
        customBuilder.setMessage(content)
                     .setPositiveButton(pos_text, pos_listener)
                     .setNegativeButton(neg_text, neg_listener)
                     .setExitSenderLastButton(exit_sender_text, exit_sender_listener);
        return customBuilder.exitSenderCreate();
    }
    
    /**
     * Takes the same inputs as CreateDialog, but updateCreate always shows the title and both
     * buttons instead of hiding the ones whose text is null.
     */
    static public Dialog CreateUpdateDialog(Context context, String title, String content, String pos_text,
            String neg_text, final OnClickListener pos_listener, final OnClickListener neg_listener) {
    	Builder customBuilder = new Builder(context);

    	customBuilder.setTitle(title)
    			.setMessage(content)
    			.setPositiveButton(pos_text, pos_listener)
    			.setNegativeButton(neg_text, neg_listener);
    	return customBuilder.updateCreate();
    }

   
    /*
     * @brief Builder class for creating a custom dialog
     * 
     */
    public static class Builder{
    	
    	/* screen info need to adjust button position, etc */
    	private int mScreenWidth;
    	private int mScreenHeight;
    	/**
    	 * Display density from DisplayMetrics. The build methods divide mScreenWidth by it to get
    	 * the width in dp, and that value is what the 1900 and 1000 thresholds are compared
    	 * against.
    	 */
    	private float mDpiScale;
    	
    	private Context context;
    	/**
    	 * Buttons found in the most recently built layout; the focus listeners change the
    	 * background through these fields rather than through their View argument.
    	 */
    	private Button positive;
    	private Button negative;
    	private Button exitSenderLastButton;
    	private String title;
    	private String message;
    	/**
    	 * Used only when message is null; it then replaces every child of the layout's content
    	 * LinearLayout.
    	 */
    	private View contentView;
    	private View updateMessage;
    	private String positiveButtonText;
    	private String negativeButtonText;
    	private String exitSenderLastButtonText;
    	private DialogInterface.OnClickListener positiveButtonClickListener;
    	private DialogInterface.OnClickListener negativeButtonClickListener;
    	private DialogInterface.OnClickListener exitSenderLastButtonClickListener;
    	    	
    	/**
    	 * Fills mScreenWidth, mScreenHeight and mDpiScale from the window manager's default
    	 * display. create and updateCreate call it before any width comparison; exitSenderCreate
    	 * never calls it and always inflates exit_sender_dialog.
    	 */
    	private void InitScreenInfo(){
    		DisplayMetrics dm = new DisplayMetrics();
            WindowManager WM = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = WM.getDefaultDisplay();
            display.getMetrics(dm);
            
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
            mDpiScale = dm.density;
    	}

    	/**
    	 * Stores only the context; the screen fields stay zero until a build method calls
    	 * InitScreenInfo.
    	 */
    	public Builder(Context context){
    		this.context =context;
    	}
    	
    	public Builder setMessage(String message){
    		this.message = message;
    		return this;
    	}
    	
    	public Builder setMessage(int message){
    		// Resolves the resource id with Context.getText and casts the result to String; the
    		// int overloads of the title and button setters do the same.
    		this.message = (String)context.getText(message);
    		return this;
    	}
    	
    	public Builder setTitle(int title){
    		this.title = (String) context.getText(title);
    		return this;
    	}
    	
    	public Builder setTitle(String title){
    		this.title = title;
    		return this;
    	}
    	
    	public Builder setContentView(View v){
    		this.contentView = v;
    		return this;
    	}
    	
    	public Builder setUpdateMessage(View v) {
    		this.updateMessage = v;
    		return this;
    	}
    	
    	public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener){
    		this.positiveButtonText = (String) context.getText(positiveButtonText);
    		this.positiveButtonClickListener = listener;
    		return this;
    	}
    	
    	public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener){
    		this.positiveButtonText = positiveButtonText;
    		this.positiveButtonClickListener = listener;
    		return this;
    	}
    	
    	public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener){
    		this.negativeButtonText = (String) context.getText(negativeButtonText);
    		this.negativeButtonClickListener = listener;
    		return this;
    	}
    	
    	public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener){
    		this.negativeButtonText = negativeButtonText;
    		this.negativeButtonClickListener = listener;
    		return this;
    	}
    	
    	public Builder setExitSenderLastButton(String exitSenderLastButtonText, DialogInterface.OnClickListener listener){
    		this.exitSenderLastButtonText = exitSenderLastButtonText;
    		this.exitSenderLastButtonClickListener = listener;
    		return this;
    	}
    	
    	/**
    	 * Inflates the two-button layout for the current screen, fills title, buttons and message
    	 * from the builder fields, and returns the dialog without showing it. Each call creates a
    	 * new dialog and re-reads the display metrics.
    	 */
    	public CustomDialogBak create(){
    		/* get screen info */
    		
    		InitScreenInfo();

    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		final CustomDialogBak dialog = new CustomDialogBak(context, R.style.Dialog);
    		View layout = inflater.inflate(R.layout.custom_dialog, null);
    		
    		// The default layout is inflated first and replaced only when the dp width falls
    		// outside 1000 to 1900. At 1920 px and density 1.0 the width is 1920 dp, above 1900,
    		// so custom_dialog_1080p is used. At 1920 px and density 2.0 it is 960 dp, below 1000,
    		// so custom_dialog_960 is used. At 1280 px and density 1.0 it is 1280 dp, so
    		// custom_dialog is kept.
    		if((float)mScreenWidth/mDpiScale>1900)
    			layout = inflater.inflate(R.layout.custom_dialog_1080p, null);
    		else if((float)mScreenWidth/mDpiScale<1000)
    			layout = inflater.inflate(R.layout.custom_dialog_960, null);
    		// Stored on the dialog so getButton can look up the buttons later.
    		dialog.setRootViewHanlder(layout);

    		// The width matches the parent and the height wraps the content.
    		dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    		// A null title sets the whole title_layout row to GONE, so the row takes no space.
    		if(title == null)
    			layout.findViewById(R.id.title_layout).setVisibility(View.GONE);
    		else
    			((TextView)layout.findViewById(R.id.title)).setText(title);

    		// With text set, the button shows it; if a listener is also set, the button gets a
    		// click handler and a focus handler. Without text, the button and button_middle are
    		// both set to GONE.
    		if(positiveButtonText != null){
    			this.positive = (Button)layout.findViewById(R.id.dialog_positiveButton);
    			((Button)layout.findViewById(R.id.dialog_positiveButton)).setText(positiveButtonText);
    			if(positiveButtonClickListener != null){
    				((Button)layout.findViewById(R.id.dialog_positiveButton)).setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {
    						// Passes the dialog itself and BUTTON_POSITIVE. Nothing here dismisses
    						// the dialog, so closing it on click is left to the listener.
    						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    					}
    				});
    				((Button)layout.findViewById(R.id.dialog_positiveButton)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
    					
    					@Override
    					public void onFocusChange(View v, boolean hasFocus) {
    						// On gaining focus the button gets the hit background, and on losing
    						// focus the normal one. Each is picked for 1080p, 960 or 720p with the
    						// same dp-width thresholds used to choose the layout.
    						if (hasFocus) {
    					        	if((float)mScreenWidth/mDpiScale>1900)
    					        		positive.setBackgroundResource(R.drawable.btn_hit_bg_1080p);
    					        	else if((float)mScreenWidth/mDpiScale<1000)
    					        		positive.setBackgroundResource(R.drawable.btn_hit_bg_960);
    					        	else
    					        		positive.setBackgroundResource(R.drawable.btn_hit_bg_720p);
    				        } else {
    				        	if((float)mScreenWidth/mDpiScale>1900)
    					        	positive.setBackgroundResource(R.drawable.btn_normal_bg_1080p);
    				        	else if((float)mScreenWidth/mDpiScale<1000)
    				        		positive.setBackgroundResource(R.drawable.btn_normal_bg_960);
    				        	else
    				        		positive.setBackgroundResource(R.drawable.btn_normal_bg_720p);
    				        }
    					
    					}
    				});
    			}
    		}
    		else{
    			layout.findViewById(R.id.dialog_positiveButton).setVisibility(View.GONE);
    			layout.findViewById(R.id.button_middle).setVisibility(View.GONE);
    		}

    		if(negativeButtonText != null){
    			this.negative = (Button)layout.findViewById(R.id.dialog_negativeButton);
    			((Button)layout.findViewById(R.id.dialog_negativeButton)).setText(negativeButtonText);
    			if(negativeButtonClickListener != null){
    				((Button)layout.findViewById(R.id.dialog_negativeButton)).setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {
    						// Reports BUTTON_NEGATIVE, the constant getButton maps back to this
    						// view.
    						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    					}
    				});
    				((Button)layout.findViewById(R.id.dialog_negativeButton)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
    					
    					@Override
    					public void onFocusChange(View v, boolean hasFocus) {
    						if (hasFocus) {
    					        	if((float)mScreenWidth/mDpiScale>1900)
    					        		negative.setBackgroundResource(R.drawable.btn_hit_bg_1080p);
    					        	else if((float)mScreenWidth/mDpiScale<1000)
    					        		negative.setBackgroundResource(R.drawable.btn_hit_bg_960);
    					        	else
    					        		negative.setBackgroundResource(R.drawable.btn_hit_bg_720p);
    				        } else {
    				        	if((float)mScreenWidth/mDpiScale>1900)
    				        		negative.setBackgroundResource(R.drawable.btn_normal_bg_1080p);
    				        	else if((float)mScreenWidth/mDpiScale<1000)
    				        		negative.setBackgroundResource(R.drawable.btn_normal_bg_960);
    				        	else
    				        		negative.setBackgroundResource(R.drawable.btn_normal_bg_720p);
    				        }
    					
    					}
    				});
    			}
    		}
    		else{
    			layout.findViewById(R.id.dialog_negativeButton).setVisibility(View.GONE);
    			// button_middle is hidden when either text is null, so a one-button dialog never
    			// shows it.
    			layout.findViewById(R.id.button_middle).setVisibility(View.GONE);
    		}

    		// A message takes precedence over a content view. If both are null, the layout's own
    		// message and content views stay as inflated. A content view is added with
    		// WRAP_CONTENT in both directions after every existing child of content is removed.
    		if(message != null)
    			((TextView)layout.findViewById(R.id.message)).setText(message);
    		else if(contentView != null){
    			((LinearLayout)layout.findViewById(R.id.content)).removeAllViews();
    			((LinearLayout)layout.findViewById(R.id.content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    		}
    		dialog.setContentView(layout);
    		return dialog;
    	}
    	
    	/**
    	 * Builds the exit-sender dialog from the single exit_sender_dialog layout, with no screen
    	 * check and no title, and without calling setRootViewHanlder. All three buttons are always
    	 * shown and wired.
    	 */
    	public CustomDialogBak exitSenderCreate(){

    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		final CustomDialogBak dialog = new CustomDialogBak(context, R.style.Dialog);
    		View layout = inflater.inflate(R.layout.exit_sender_dialog, null);
    		// These layout params are in pixels, 100 by 100.
    		dialog.addContentView(layout, new ViewGroup.LayoutParams(100, 100));

    		this.positive = (Button)layout.findViewById(R.id.exit_sender_dialog_positiveButton);
    		((Button)layout.findViewById(R.id.exit_sender_dialog_positiveButton)).setText(positiveButtonText);
    		((Button)layout.findViewById(R.id.exit_sender_dialog_positiveButton)).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    			}
    		});

    		this.negative = (Button)layout.findViewById(R.id.exit_sender_dialog_negativeButton);
    		((Button)layout.findViewById(R.id.exit_sender_dialog_negativeButton)).setText(negativeButtonText);
    		((Button)layout.findViewById(R.id.exit_sender_dialog_negativeButton)).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    			}
    		});

    		this.exitSenderLastButton = (Button)layout.findViewById(R.id.exit_sender_select_button);
    		((Button)layout.findViewById(R.id.exit_sender_select_button)).setText(exitSenderLastButtonText);
    		((Button)layout.findViewById(R.id.exit_sender_select_button)).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// The third button reports BUTTON_NEUTRAL, the only build path that uses that
    				// constant.
    				exitSenderLastButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
    			}
    		});

    		((TextView)layout.findViewById(R.id.exit_sender_message)).setText(message);

    		dialog.setContentView(layout);
    		return dialog;
    	}

    	
    	/**
    	 * Uses the same screen check as create but inflates the update_dialog layouts. The title
    	 * is set even when null, and neither button is ever hidden, so a null text gives an empty
    	 * button.
    	 */
    	public CustomDialogBak updateCreate() {
    		/* get screen info */
    		InitScreenInfo();
  
    		// Logs at error level each time an update dialog is built.
    		Log.e(TAG, "start dialog");
    		
    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		final CustomDialogBak dialog = new CustomDialogBak(context, R.style.Dialog);
    		View layout = inflater.inflate(R.layout.update_dialog, null);
    		
    		// Uses the same thresholds as create: for example, 1280 px at density 2.0 is 640 dp,
    		// below 1000, so update_dialog_960 is inflated.
    		if((float)mScreenWidth/mDpiScale>1900)
    			layout = inflater.inflate(R.layout.update_dialog_1080p, null);
    		else if((float)mScreenWidth/mDpiScale<1000)
    			layout = inflater.inflate(R.layout.update_dialog_960, null);
    		dialog.setRootViewHanlder(layout);

    		dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    		((TextView)layout.findViewById(R.id.title)).setText(title);

    		this.positive = (Button)layout.findViewById(R.id.dialog_positiveButton);
    		((Button)layout.findViewById(R.id.dialog_positiveButton)).setText(positiveButtonText);
    		// Handles listeners as create does: without a listener, the button has neither a click
    		// nor a focus handler.
    		if(positiveButtonClickListener != null){
    			((Button)layout.findViewById(R.id.dialog_positiveButton)).setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    				}
    			});
    			((Button)layout.findViewById(R.id.dialog_positiveButton)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
					        	if((float)mScreenWidth/mDpiScale>1900)
					        		positive.setBackgroundResource(R.drawable.btn_hit_bg_1080p);
					        	else if((float)mScreenWidth/mDpiScale<1000)
					        		positive.setBackgroundResource(R.drawable.btn_hit_bg_960);
					        	else
					        		positive.setBackgroundResource(R.drawable.btn_hit_bg_720p);
				        } else {
				        	if((float)mScreenWidth/mDpiScale>1900)
					        	positive.setBackgroundResource(R.drawable.btn_normal_bg_1080p);
				        	else if((float)mScreenWidth/mDpiScale<1000)
				        		positive.setBackgroundResource(R.drawable.btn_normal_bg_960);
				        	else
				        		positive.setBackgroundResource(R.drawable.btn_normal_bg_720p);
				        }
					
					}
				});
    		}

    		// Unlike create, the negative button is looked up and given its text unconditionally.
    		this.negative = (Button)layout.findViewById(R.id.dialog_negativeButton);
    			((Button)layout.findViewById(R.id.dialog_negativeButton)).setText(negativeButtonText);
    			if(negativeButtonClickListener != null){
    				((Button)layout.findViewById(R.id.dialog_negativeButton)).setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {
    						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    					}
    				});
    				((Button)layout.findViewById(R.id.dialog_negativeButton)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
    					
    					@Override
    					public void onFocusChange(View v, boolean hasFocus) {
    						if (hasFocus) {
    					        	if((float)mScreenWidth/mDpiScale>1900)
    					        		negative.setBackgroundResource(R.drawable.btn_hit_bg_1080p);
    					        	else if((float)mScreenWidth/mDpiScale<1000)
    					        		negative.setBackgroundResource(R.drawable.btn_hit_bg_960);
    					        	else
    					        		negative.setBackgroundResource(R.drawable.btn_hit_bg_720p);
    				        } else {
    				        	if((float)mScreenWidth/mDpiScale>1900)
    				        		negative.setBackgroundResource(R.drawable.btn_normal_bg_1080p);
    				        	else if((float)mScreenWidth/mDpiScale<1000)
    				        		negative.setBackgroundResource(R.drawable.btn_normal_bg_960);
    				        	else
    				        		negative.setBackgroundResource(R.drawable.btn_normal_bg_720p);
    				        }
    					
    					}
    				});
    			}

    		// Uses the same precedence as create: message first, then contentView.
    		if(message != null)
    			((TextView)layout.findViewById(R.id.message)).setText(message);
    		else if(contentView != null){
    			((LinearLayout)layout.findViewById(R.id.content)).removeAllViews();
    			((LinearLayout)layout.findViewById(R.id.content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    		}
    		dialog.setContentView(layout);
    		return dialog;
    	}
    
    }
    
}
