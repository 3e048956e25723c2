/*
 * Customises the UI helper in three ways. It swaps in a custom network status module, builds a
 * menu sized for the screen when the browser is ready, and replaces the exit prompt with a dialog
 * naming the app. setupMenuLayout adds a full-size container to the runtime's mid layer and picks
 * one of two menu layouts by density-independent width. showExitDialog keeps at most one exit
 * dialog open at a time.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.seldanix.process_utils.SystemInfo;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.caster_receiver_apk.UiHelper;

public class UiHelperCustom extends UiHelper {
    private final static String TAG = "UiHelperCustom";
    private CustomDialog mExitingDialog = null;

    public UiHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
        // Stored under the base NetworkStatusUi class key, so lookups by that key get the custom
        // subclass.
        putModule(NetworkStatusUi.class, new NetworkStatusUiCustom(tv_main_activity_));
    }

    public static void loadEarly(TvMainActivity main_activity) {
        UiHelper.loadEarly(main_activity);
    }

    @Override
    public void onBrowserReady() {
        // The menu is built before the base handler's own ready work.
        setupMenuLayout();
        super.onBrowserReady();
    }

    @Override
    protected void showExitDialog() {
        DialogInterface.OnClickListener positiveLis = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tv_main_activity_.prepareToExit();
            }
        };

        // Cancelling only closes the dialog and leaves the app running.
        DialogInterface.OnClickListener negativeLis = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        // A dialog still held from an earlier call is dismissed first, so repeated requests do not
        // stack dialogs.
        if (mExitingDialog != null) {
            mExitingDialog.dismiss();
        }

        PackageManager pm = tv_main_activity_.getActualActivity().getPackageManager();
        String app_name = "";
        // The label falls back to an empty string when the package lookup fails, which leaves the
        // message ending in just "?".
        try {
            ApplicationInfo app_info = pm.getApplicationInfo(tv_main_activity_.getPackageName(), 0);
            app_name = pm.getApplicationLabel(app_info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (app_name == null) {
            app_name = "";
        }

        // The message is the resource text followed by the app label and a question mark; the
        // title is explicitly null.
        CustomDialog.Builder builder = new CustomDialog.Builder(tv_main_activity_.getActualActivity())
                .setTitle(null)
                .setMessage(tv_main_activity_.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_MESSAGE) + app_name + "?")
                .setPositiveButton(tv_main_activity_.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_POSITIVE_BUTTON), positiveLis)
                .setNegativeButton(tv_main_activity_.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_NEGATIVE_BUTTON), negativeLis);
        mExitingDialog = builder.create();
        mExitingDialog.show();

        // Fetched after show, so the confirm button starts out focused.
        Button positive = mExitingDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.requestFocus();
    }

    private void setupMenuLayout() {
        LayoutInflater inflater = (LayoutInflater) tv_main_activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Menu容器
        FrameLayout menu_layout_container = (FrameLayout)inflater.inflate(R.layout.menu_container, null);
        FrameLayout mid_layer = tv_main_activity_.getRuntimeProxy().getMidLayer();
        mid_layer.addView(menu_layout_container, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Menu (适配不同分辨率)
        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        if (screen_info == null) Log.e(TAG, "setupMenuLayout(): screen_info is null");

        int screen_width = screen_info.ScreenWidth;
        int screen_height = screen_info.ScreenHeight;
        float dpi_scale = screen_info.DpiScale;
        Log.d(TAG, "setupMenuLayout(): screenwidth=" + screen_width + ", dpi=" + dpi_scale);
        MenuLayoutView menu_view = null;
        // Width is divided by the DPI scale to compare in density-independent units. For example,
        // 3840 at scale 2.0 gives 1920, which is above 1900, so the hdpi layout is used; 1920 at
        // scale 1.5 gives 1280, so the normal layout is used.
        if (screen_width / dpi_scale > 1900) {
            menu_view = (MenuLayoutView) inflater.inflate(R.layout.menu_hdpi_layout, null);
        } else {
            menu_view = (MenuLayoutView) inflater.inflate(R.layout.menu_layout, null);
        }
        menu_layout_container.addView(menu_view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Registered as a module before initial runs on it.
        putModule(menu_view);
        menu_view.initial(tv_main_activity_);
    }
}
