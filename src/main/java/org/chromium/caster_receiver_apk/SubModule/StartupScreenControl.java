package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The startup screen: an image over the whole root layout from the start until the home page has
 * loaded. The image is the one at the dyload startup image path, else the app's own.
 */
public class StartupScreenControl {
    private static final String TAG = "StartupScreenControl";
    private final TvMainActivity mTvMainActivity;
    private ImageView mStartupView = null;

    public StartupScreenControl(TvMainActivity main_activity) {
        mTvMainActivity = main_activity;
    }

    public void init() {
        mStartupView = new ImageView(mTvMainActivity.getActualActivity());
        mStartupView.setScaleType(ImageView.ScaleType.FIT_XY);
        String image_path = DyLoadConstantsDup.getStartupImagePath(mTvMainActivity.getActualActivity());
        Bitmap image = image_path.isEmpty() ? null : BitmapFactory.decodeFile(image_path);
        if (image != null) {
            mStartupView.setImageBitmap(image);
        } else {
            Log.i(TAG, "init(): no startup image at '" + image_path + "', the app's own is shown");
            mStartupView.setImageResource(R.drawable.startup_image);
        }
        mTvMainActivity.getRootLayout().addView(mStartupView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** Hides the startup screen; later calls do nothing. */
    public void startupMainpageLoadDone() {
        if (mStartupView != null) {
            ((ViewGroup) mStartupView.getParent()).removeView(mStartupView);
            mStartupView = null;
        }
    }

    public void checkStartupImageWithServer() {
    }
}
