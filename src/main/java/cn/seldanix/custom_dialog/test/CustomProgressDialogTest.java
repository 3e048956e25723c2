/*
 * Activity that exercises CustomProgressDialog: after registering the dialog container, it shows a
 * progress dialog with a Cancel button at start, after each touch release and on each back-key
 * release. Each dialog gets its own background thread, which raises the progress by 10 once a
 * second and switches the dialog between hidden and shown on the main looper until the activity is
 * destroyed.
 */
package cn.seldanix.custom_dialog.test;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.seldanix.custom_dialog.CustomProgressDialog;
import cn.seldanix.custom_dialog.R;

public class CustomProgressDialogTest extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The container must be registered before showProgressDialog runs in the next line.
        CustomDialog.setContainer( (ViewGroup)findViewById(R.id.dialog_container) );
        showProgressDialog();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // one dialog a touch, when it ends
        if (event.getAction() == MotionEvent.ACTION_UP)
            showProgressDialog();
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        android.util.Log.i("CustomDialog", "CustomDialogTest.dispatchKeyEvent()"
                + " keyCode:" + event.getKeyCode()
                + " action:" + event.getAction());
        // super.onKeyUp is never called, so a back release opens another progress dialog instead
        // of the default back handling.
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
            showProgressDialog();
            ret = true;
        }
        return ret;
    }

    private void showProgressDialog() {
        DialogInterface.OnClickListener positive_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                android.widget.Toast.makeText(CustomProgressDialogTest.this, "PositiveButton clicked", Toast.LENGTH_SHORT).show();
            }
        };
        DialogInterface.OnClickListener negative_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                android.widget.Toast.makeText(CustomProgressDialogTest.this, "NegativeButton clicked", Toast.LENGTH_SHORT).show();
            }
        };

        // Declared final so that both the worker thread and the runnable it posts can reach this
        // dialog.
        final CustomProgressDialog dialog = new CustomProgressDialog(this);
        dialog.setMessage("CustomDialog Test");
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", negative_listener);
        dialog.show();

        // Starts at 10, matching the thread's progress field, so the first loop pass sets 20.
        dialog.setProgress(10);
        (new Thread(new Runnable() {
            private int progress = 10;
            public void run() {
                // ends once the activity is gone
                for( ; !isDestroyed(); ) {
                    // Progress goes 20, 30, 40 and onward with no cap; only isDestroyed() stops
                    // the loop. setProgress is called from the worker thread, while hide and show
                    // are posted to the main thread.
                    dialog.setProgress(progress += 10);
                    android.util.Log.i("CustomDialog", "CustomDialogTest setProgress()"
                            + " increase:" + progress);

                    (new android.os.Handler(android.os.Looper.getMainLooper())).post(new Runnable() {
                        public void run() {
                            // The posted runnable reads progress when it runs, not when it was
                            // posted; with steps of 10, values 20, 40, … hide the dialog and 30,
                            // 50, … show it, so it blinks once a second.
                            if( (progress % 20) == 0 ) {
                                dialog.hide();
                            } else {
                                dialog.show();
                            }
                        }
                    });

                    // An interrupt is swallowed and the loop simply continues.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {}
                }
            }
        })).start();
    }
}
