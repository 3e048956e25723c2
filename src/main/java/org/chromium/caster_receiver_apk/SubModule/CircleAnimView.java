/*
 * Builds a full-screen dimmed overlay with the arc and a text line stacked in its centre, and adds
 * it hidden to the runtime proxy's mid layer. show sets the text, puts the view visible above its
 * siblings and starts an endless one-second turn of the arc. hide stops the turn and takes the
 * view out of layout. Both run through runOnMain, so calls from worker threads are posted to the
 * main looper.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The loading view: a turning arc in the middle of the mid layer with the name of what loads
 * beneath it. The constructor puts it in the mid layer, hidden; show and hide may be called from
 * any thread.
 */
public class CircleAnimView extends LinearLayout {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final View mCircle;
    private final TextView mNameView;

    public CircleAnimView(TvMainActivity main_activity) {
        super(main_activity.getActualActivity());
        Context context = main_activity.getActualActivity();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0x99000000);

        // 64 dp is converted to pixels; for example, density 2.0 gives a 128 px square.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        mCircle = new Arc(context);
        addView(mCircle, new LinearLayout.LayoutParams(size, size));
        mNameView = new TextView(context);
        mNameView.setTextColor(Color.WHITE);
        mNameView.setTextSize(20);
        mNameView.setGravity(Gravity.CENTER);
        addView(mNameView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setVisibility(GONE);
        // MATCH_PARENT in both directions makes the dim background cover the whole mid layer.
        main_activity.getRuntimeProxy().getMidLayer().addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void show(final String loading_name) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mNameView.setText(loading_name);
                setVisibility(VISIBLE);
                // Bringing the view to the front keeps views added to the mid layer later from
                // covering the spinner.
                bringToFront();
                // The pivot sits at half the arc's width and height, so it turns about its own
                // centre through 360 degrees. Repeated without end at a linear pace, that makes a
                // steady one-second spin.
                RotateAnimation turn = new RotateAnimation(0, 360,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                turn.setDuration(1000);
                turn.setRepeatCount(Animation.INFINITE);
                turn.setInterpolator(new LinearInterpolator());
                mCircle.startAnimation(turn);
            }
        });
    }

    public void hide() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Clearing the animation stops the endless rotation, which would otherwise keep
                // running while the view is hidden.
                mCircle.clearAnimation();
                setVisibility(GONE);
            }
        });
    }

    private void runOnMain(Runnable r) {
        // On the main thread the work runs at once; from any other thread it is posted. In both
        // cases calls take effect in the order they were made from that thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }

    /** Three quarters of a ring. */
    private static class Arc extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mBounds = new RectF();

        Arc(Context context) {
            super(context);
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The rectangle is inset by the stroke width so the stroke, drawn centred on the arc,
            // is not clipped at the view's edges.
            float inset = mPaint.getStrokeWidth();
            mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            // The arc starts at 0 degrees, at three o'clock, and sweeps 270 degrees clockwise,
            // leaving a quarter gap that makes the turn visible.
            canvas.drawArc(mBounds, 0, 270, false, mPaint);
        }
    }
}
