/*
 * Activity that exercises CustomDialog: it registers a layout container with CustomDialog, then
 * builds and shows a dialog at start, after each completed touch and on each back-key release.
 * Each call to showDialog builds a new dialog whose buttons and dismissal report through toasts,
 * so you can see which callbacks fire.
 */
package cn.seldanix.custom_dialog.test;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.seldanix.custom_dialog.R;

public class CustomDialogTest extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The container is registered before the thread below makes the first showDialog call.
        CustomDialog.setContainer( (ViewGroup)findViewById(R.id.dialog_container) );

        (new Thread(new Runnable() {
            public void run() {
                showDialog();
            }
        })).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // one dialog a touch, when it ends
        if (event.getAction() == MotionEvent.ACTION_UP)
            showDialog();
        // Every touch event is reported as handled, whatever its action.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        android.util.Log.i("CustomDialog", "CustomDialogTest.dispatchKeyEvent()"
                + " keyCode:" + event.getKeyCode()
                + " action:" + event.getAction());
        // Only the back key's release is handled here, and super.onKeyUp is never called, so
        // releasing back shows another dialog instead of running the activity's default back
        // handling; other keys return false.
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
            showDialog();
            ret = true;
        }
        return ret;
    }

    private void showDialog() {
        DialogInterface.OnClickListener positive_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                android.widget.Toast.makeText(CustomDialogTest.this, "PositiveButton clicked", Toast.LENGTH_SHORT).show();
            }
        };
        DialogInterface.OnClickListener negative_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                android.widget.Toast.makeText(CustomDialogTest.this, "NegativeButton clicked", Toast.LENGTH_SHORT).show();
            }
        };
        DialogInterface.OnDismissListener dismiss_listener = new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                android.widget.Toast.makeText(CustomDialogTest.this, "CustomDialog dismissed", Toast.LENGTH_SHORT).show();
            }
        };
        // The builder chain sets the title, message, both buttons and the dismiss listener, and
        // create() then produces the dialog to show.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("TITLE")
                .setMessage("CustomDialog Test")
                .setPositiveButton("OK", positive_listener)
                .setNegativeButton("Cancel", negative_listener)
                .setOnDismissListener(dismiss_listener);
        CustomDialog dialog = builder.create();
        dialog.show();
        // A second, view-level click listener is attached to the positive button after the dialog
        // is shown; its toast text differs from positive_listener's, so the two handlers can be
        // told apart on screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                android.widget.Toast.makeText(CustomDialogTest.this, "NegativeButton 2 clicked", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
