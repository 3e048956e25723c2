package cn.seldanix.custom_dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Dialog drawn inside the container given to setContainer(), not in a window of its own.
 * show, hide and dismiss may be called from any thread; the views change on the main looper.
 */
public class CustomDialog implements DialogInterface {

	private static ViewGroup sContainer = null;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private View mRootView = null;
	private DialogInterface.OnDismissListener mDismissListener = null;

	public CustomDialog() {
	}

	public static void setContainer(ViewGroup container) {
		sContainer = container;
	}

	/**
	 * The title row, both buttons and button_middle start hidden: create() shows the title row
	 * for a title, and setButton shows a button once it names it.
	 */
	protected void setView(View view) {
		mRootView = view;
		for (int id : new int[] { R.id.title_layout, R.id.dialog_positiveButton, R.id.button_middle,
				R.id.dialog_negativeButton }) {
			View part = view.findViewById(id);
			if (part != null)
				part.setVisibility(View.GONE);
		}
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mMainHandler.post(r);
	}

	public void show() {
		runOnMain(new Runnable() {
			public void run() {
				if (mRootView.getParent() == null)
					sContainer.addView(mRootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				mRootView.setVisibility(View.VISIBLE);
				mRootView.bringToFront();
				mRootView.requestFocus();
			}
		});
	}

	public void hide() {
		runOnMain(new Runnable() {
			public void run() {
				mRootView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void dismiss() {
		runOnMain(new Runnable() {
			public void run() {
				if (mRootView.getParent() == null)
					return;
				((ViewGroup) mRootView.getParent()).removeView(mRootView);
				if (mDismissListener != null)
					mDismissListener.onDismiss(CustomDialog.this);
			}
		});
	}

	@Override
	public void cancel() {
		dismiss();
	}

	/**
	 * Only BUTTON_NEGATIVE and BUTTON_POSITIVE map to views; any other which returns null.
	 */
	public Button getButton(int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE)
			return (Button) mRootView.findViewById(R.id.dialog_negativeButton);
		else if (which == DialogInterface.BUTTON_POSITIVE)
			return (Button) mRootView.findViewById(R.id.dialog_positiveButton);
		return null;
	}

	public void setMessage(String message) {
		((TextView) mRootView.findViewById(R.id.message)).setText(message);
	}

	/**
	 * A null text hides the button and button_middle; otherwise button_middle shows when the
	 * other button does. A click calls the listener with this dialog and which, and does not
	 * dismiss it.
	 */
	public void setButton(final int which, String text, final DialogInterface.OnClickListener listener) {
		Button button = getButton(which);
		View middle = mRootView.findViewById(R.id.button_middle);
		if (text == null) {
			button.setVisibility(View.GONE);
			if (middle != null)
				middle.setVisibility(View.GONE);
			return;
		}
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		if (middle != null)
			middle.setVisibility(getButton(which == BUTTON_POSITIVE ? BUTTON_NEGATIVE : BUTTON_POSITIVE).getVisibility());
		if (listener != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClick(CustomDialog.this, which);
				}
			});
		}
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		private DialogInterface.OnDismissListener dismissListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The screen width in dp (widthPixels / density), the value the layout choice compares
		 * with its strict 1900 and 1000 bounds.
		 */
		protected float getScreenWidthDp() {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			return (float) dm.widthPixels / dm.density;
		}

		protected int getDialogViewResId() {
			float screen_width_dp = getScreenWidthDp();
			if (screen_width_dp > 1900)
				return R.layout.custom_dialog_1080p;
			else if (screen_width_dp < 1000)
				return R.layout.custom_dialog_960;
			return R.layout.custom_dialog;
		}

		private int getButtonBackground(boolean focused) {
			float screen_width_dp = getScreenWidthDp();
			if (screen_width_dp > 1900)
				return focused ? R.drawable.btn_hit_bg_1080p : R.drawable.btn_normal_bg_1080p;
			else if (screen_width_dp < 1000)
				return focused ? R.drawable.btn_hit_bg_960 : R.drawable.btn_normal_bg_960;
			return focused ? R.drawable.btn_hit_bg_720p : R.drawable.btn_normal_bg_720p;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			this.dismissListener = listener;
			return this;
		}

		/**
		 * A null title leaves title_layout hidden; a null button text hides that button and
		 * button_middle. A focused button shows the hit background of its screen-size band.
		 */
		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(getDialogViewResId(), null);
			CustomDialog dialog = new CustomDialog();
			dialog.setView(layout);
			dialog.mDismissListener = dismissListener;

			if (title != null) {
				layout.findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
				((TextView) layout.findViewById(R.id.title)).setText(title);
			}

			dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, positiveButtonClickListener);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, negativeButtonClickListener);
			View.OnFocusChangeListener focus_listener = new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					v.setBackgroundResource(getButtonBackground(hasFocus));
				}
			};
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnFocusChangeListener(focus_listener);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnFocusChangeListener(focus_listener);

			if (message != null)
				dialog.setMessage(message);
			return dialog;
		}
	}
}
