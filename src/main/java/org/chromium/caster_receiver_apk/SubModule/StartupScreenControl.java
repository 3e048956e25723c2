/*
 * Shows a full-screen startup image until the home page loads, and keeps that image current from
 * the cloud. init builds the image view from the saved downloaded image or the bundled drawable
 * and puts it on top of the root layout; startupMainpageLoadDone takes it off the first time it is
 * called. checkStartupImageWithServer asks discovery for an image URL on a worker thread,
 * downloads the image when its name differs from the saved one, and records the new path and name
 * in dyload properties, which the next init reads.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateDiscoveryUtils;
import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.base_utils.DiskIOUtilsEx;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import java.io.File;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The startup screen: an image over the whole root layout from the start until the home page has
 * loaded. The image is the one at the dyload startup image path, else the app's own.
 */
public class StartupScreenControl {
    private static final String TAG = "StartupScreenControl";
    public static final String DISCOVERY_CATEGORY = "startup-image";
    private final TvMainActivity mTvMainActivity;
    /**
     * Non-null only between init and the first startupMainpageLoadDone; the null check there
     * relies on this.
     */
    private ImageView mStartupView = null;

    public StartupScreenControl(TvMainActivity main_activity) {
        mTvMainActivity = main_activity;
    }

    public void init() {
        mStartupView = new ImageView(mTvMainActivity.getActualActivity());
        mStartupView.setScaleType(ImageView.ScaleType.FIT_XY);
        String image_path = DyLoadConstantsDup.getStartupImagePath(mTvMainActivity.getActualActivity());
        // An empty path skips decoding, and decodeFile gives null for a missing or unreadable
        // file, so both cases fall back to the bundled image.
        Bitmap image = image_path.isEmpty() ? null : BitmapFactory.decodeFile(image_path);
        if (image != null) {
            mStartupView.setImageBitmap(image);
        } else {
            Log.i(TAG, "init(): no startup image at '" + image_path + "', the app's own is shown");
            mStartupView.setImageResource(R.drawable.startup_image);
        }
        // FrameLayout draws later children on top, so adding this view last at match-parent size
        // covers everything already in the root layout.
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

    /**
     * Asks discovery for the startup image on a thread of its own; an image of another name than
     * the saved one is downloaded and its path saved for the next start.
     */
    public void checkStartupImageWithServer() {
        final Context ctx = mTvMainActivity.getActualActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = AutoUpdateDiscoveryUtils.getUrlFromDiscovery(
                        DyLoadConstantsDup.DYLOAD_INFO_AUTOUPDATE_DISCOVERY_KEY_DEFVAL,
                        DyLoadConstantsDup.DYLOAD_INFO_AUTOUPDATE_DISCOVERY_TOKEN_DEFVAL,
                        DISCOVERY_CATEGORY,
                        DyLoadConstantsDup.DYLOAD_INFO_AUTOUPDATE_DISCOVERY_TYPE_DEFVAL);
                if (url == null) {
                    return;
                }
                String name = BulkDownload.convertPathToLocalName(url);
                String old_path = DyLoadConstantsDup.getDyLoadProp(ctx, DyLoadConstantsDup.DYLOAD_RES_STARTUP_IMAGE_KEY_PATH);
                // Skips the download only when the URL's local name equals the saved name and the
                // saved file still exists; a deleted image with an unchanged name is fetched
                // again.
                if (name.equals(DyLoadConstantsDup.getDyLoadProp(ctx, DyLoadConstantsDup.DYLOAD_RES_STARTUP_IMAGE_KEY_NAME))
                        && old_path != null && new File(old_path).isFile()) {
                    return;
                }
                try {
                    String dir = ctx.getFilesDir().getPath() + "/startup_image";
                    DiskIOUtilsEx.createDir(dir);
                    JSONObject image = new JSONObject().put("url", url);
                    // The download takes a one-element JSON array; a nonzero result ends the
                    // attempt and leaves the saved properties and the old image as they were,
                    // while on zero the same JSON object is read for its local_path.
                    if (new BulkDownload().syncDownload(null, dir, new JSONArray().put(image)) != 0) {
                        return;
                    }
                    String path = image.getString("local_path");
                    DyLoadConstantsDup.setDyLoadProp(ctx, DyLoadConstantsDup.DYLOAD_RES_STARTUP_IMAGE_KEY_PATH, path);
                    DyLoadConstantsDup.setDyLoadProp(ctx, DyLoadConstantsDup.DYLOAD_RES_STARTUP_IMAGE_KEY_NAME, name);
                    // The old file is deleted only when the new image landed at another path,
                    // since an equal path means the download has already overwritten it.
                    if (old_path != null && !old_path.equals(path)) {
                        new File(old_path).delete();
                    }
                    Log.i(TAG, "new startup image " + path);
                } catch (Exception e) {
                    Log.e(TAG, "startup image from " + url + ": " + e);
                }
            }
        }).start();
    }
}
