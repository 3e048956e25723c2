/*
 * Robolectric tests of the dialog library: a demo activity's dialog drawn into its container with
 * clickable buttons, the progress dialog's hidden parts, focus, progress and removal, the update
 * dialog's layout choice by screen width in dp, and which parts the builder-made CustomDialogBak
 * hides.
 */
package cn.seldanix.custom_dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.seldanix.custom_dialog.test.CustomDialogTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogLibraryTest {

    @Test
    public void demoShowsDialogInItsContainerAndClicksReachListeners() throws Exception {
        Activity activity = Robolectric.buildActivity(CustomDialogTest.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.dialog_container);
        // The dialog may not be in the container right after setup, so this idles the main looper
        // up to 100 times with 20 ms pauses, about two seconds, until a child appears.
        for (int i = 0; i < 100 && container.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View dialog = container.getChildAt(0);
        assertEquals("TITLE", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("CustomDialog Test", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_positiveButton).getVisibility());
        // Each click has to reach the demo's own listener, which the test can see only through the
        // text of the latest toast.
        dialog.findViewById(R.id.dialog_negativeButton).performClick();
        assertEquals("NegativeButton clicked", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.dialog_positiveButton).performClick();
        assertEquals("NegativeButton 2 clicked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressDialogShowsBarAndOnlyItsButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup container = new android.widget.FrameLayout(activity);
        activity.setContentView(container);
        CustomDialog.setContainer(container);
        // A one-element array, so the lambda can record which button it was called with.
        final int[] clicked = {0};
        CustomProgressDialog dialog = new CustomProgressDialog(activity);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (d, which) -> clicked[0] = which);
        dialog.show();
        assertEquals(View.GONE, container.getChildAt(0).findViewById(R.id.title_layout).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, container.getChildAt(0).findViewById(R.id.button_middle).getVisibility());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isFocused());
        dialog.setProgress(30);
        // The bar is taken as the second child of the content view; setProgress(30) has to reach
        // it.
        ProgressBar bar = (ProgressBar) ((ViewGroup) container.getChildAt(0).findViewById(R.id.content)).getChildAt(1);
        assertEquals(30, bar.getProgress());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, clicked[0]);
        // hide only makes the dialog view GONE and keeps it in the container, while dismiss
        // removes it.
        dialog.hide();
        assertEquals(View.GONE, container.getChildAt(0).getVisibility());
        dialog.dismiss();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void updateDialogPicksLayoutByWidthInDp() {
        RuntimeEnvironment.setQualifiers("w2000dp-h1100dp-mdpi");
        assertEquals(R.layout.update_dialog_1080p, new CustomUpdateDialog.Builder(RuntimeEnvironment.getApplication()).getDialogViewResId());
        // At xhdpi 960dp is 1920 px, yet the 960 layout is expected, while 2000dp at mdpi is 2000
        // px and gives the 1080p layout, so the choice follows dp rather than pixels.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-xhdpi");
        assertEquals(R.layout.update_dialog_960, new CustomUpdateDialog.Builder(RuntimeEnvironment.getApplication()).getDialogViewResId());
    }

    @Test
    public void bakCreateHidesNullTitleAndNullButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomDialogBak dialog = new CustomDialogBak.Builder(activity)
                .setMessage("m").setPositiveButton("OK", null).create();
        // No title was set and no negative button was given, so both are hidden, while the
        // positive button stays visible even though its listener is null.
        assertEquals(View.GONE, dialog.findViewById(R.id.title_layout).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.button_middle).getVisibility());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
    }
}
