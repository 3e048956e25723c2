/*
 * Turns remote-control input (mouse moves, pinch, scroll, fling, remote IME text and editor
 * actions) into calls on the single ContentViewCore given at construction. Pinch and scroll
 * gestures are opened on the first scaleBy or scrollBy and tracked by flags. Each update
 * reschedules an auto-end runnable 3000 ms later on the container view, so a gesture is closed
 * even if its end call never arrives. An optional PhoneImeClient marks this side as the TV side
 * and receives IME show and hide notifications.
 */
package org.chromium.content.browser;

public class SeldaNixCustomGuestureReceiver {
    public interface PhoneImeClient {
        public boolean isPhoneConnected();
        public boolean isRemoteImeWorking();

        public void startRemoteIme(String text);
        public void stopRemoteIme();
    }

    private ContentViewCore mContentViewCore = null;
    private PhoneImeClient mPhoneImeClient = null;

    public void setPhoneImeClient(PhoneImeClient ime_client) {this.mPhoneImeClient = ime_client;}

    public SeldaNixCustomGuestureReceiver(ContentViewCore content_view_core) {
        mContentViewCore = content_view_core;
    }

    /**
     * Setting a non-null client is what makes this the TV side.
     */
    public boolean isTvSide() {return mPhoneImeClient != null;}

    public void moveMouse(long time_ms, int target_x, int target_y, int dx, int dy) {
        mContentViewCore.sendMouseMoveEvent(time_ms, target_x, target_y);
    }

    public void sendRemoteImeText(String ime_text, int start_index, int to_del_cnt) {
        // Text is delivered only when both the IME adapter and its input connection exist, and is
        // otherwise dropped without notice. sendRemoteImeEditorAction behaves the same way.
        if (mContentViewCore.getImeAdapterForTest() != null
            && mContentViewCore.getImeAdapterForTest().getInputConnectionForTest() != null) {
            mContentViewCore.getImeAdapterForTest().getInputConnectionForTest().onRemoteImeTextEvent(ime_text, start_index, to_del_cnt);
        }
    }

    public void sendRemoteImeEditorAction(int actionCode) {
        if (mContentViewCore.getImeAdapterForTest() != null
            && mContentViewCore.getImeAdapterForTest().getInputConnectionForTest() != null) {
            mContentViewCore.getImeAdapterForTest().getInputConnectionForTest().performEditorAction(actionCode);
        }
    }

    public void notifyImeShow() {
        if (mPhoneImeClient != null) {
            // Posting to the container view defers startRemoteIme to the view's thread. Nothing
            // happens when no client is set.
            mContentViewCore.getContainerView().post(new Runnable() {
                @Override
                public void run() {
                    startRemoteIme();
                }
            });
        }
    }

    private void startRemoteIme() {
        // Stays empty when there is no input connection, so the client is still started, with
        // empty text.
        String origin_string = "";
        if (mContentViewCore.getImeAdapterForTest() != null
                && mContentViewCore.getImeAdapterForTest().getInputConnectionForTest() != null) {
            origin_string = mContentViewCore.getImeAdapterForTest().getInputConnectionForTest().getTextInURI();
        }
        mPhoneImeClient.startRemoteIme(origin_string);
    }

    public void notifyImeHide() {
        // The stop request is sent only while the client reports the remote IME as working.
        if (mPhoneImeClient != null && mPhoneImeClient.isRemoteImeWorking()) {
            mPhoneImeClient.stopRemoteIme();
        }
    }

    public boolean shouldUseRemoteIme() {
        // isTvSide is evaluated first, which keeps the client calls from running when no client is
        // set.
        return isTvSide() && (mPhoneImeClient.isRemoteImeWorking() || mPhoneImeClient.isPhoneConnected());
    }

    public void beginScale() {
        // the pinch is begun on the first scaleBy
    }
    /**
     * True from beginPinch until endPinch, so each gesture gets exactly one begin call.
     */
    private boolean mPinchEventSent = false;
    public void endScale(long timeInMs) {
        // If the core is not alive, the flag stays true and no end is sent.
        if (mPinchEventSent && mContentViewCore.isAlive()) {
            mContentViewCore.endPinch(timeInMs);
            mPinchEventSent = false;
        }
    }

    public void scaleBy(long timeInMs, int x, int y, float factor) {
        if (!mPinchEventSent) {
            mContentViewCore.beginPinch(timeInMs, x, y);
            mPinchEventSent = true;
        }
        mContentViewCore.pinchBy(timeInMs, x, y, factor);

        // Removing the pending runnable before re-posting it restarts the countdown. For example,
        // updates at 0, 1000 and 2000 ms with no endScale give an automatic end at about 5000 ms.
        mContentViewCore.getContainerView().removeCallbacks(mAutoScaleEnd);
        mContentViewCore.getContainerView().postDelayed(mAutoScaleEnd, 3000);
    }

    public void beginScroll() {
        // the scroll is begun on the first scrollBy
    }
    private boolean mScrollEventSent = false;
    public void endScroll(long timeInMs) {
        if (mScrollEventSent && mContentViewCore.isAlive()) {
            mContentViewCore.endScroll(timeInMs);
            mScrollEventSent = false;
        }
    }

    public void scrollBy(long timeInMs, float x, float y, float dx, float dy) {
        if (!mScrollEventSent) {
            // The begin call receives the negated deltas, whereas scrollBy below passes dx and dy
            // unchanged.
            mContentViewCore.beginScroll(timeInMs, x, y, -dx, -dy, false);
            mScrollEventSent = true;
        }
        mContentViewCore.scrollBy(timeInMs, x, y, dx, dy);

        mContentViewCore.getContainerView().removeCallbacks(mAutoScrollEnd);
        mContentViewCore.getContainerView().postDelayed(mAutoScrollEnd, 3000);
    }

    public void flingBy(long time_ms, int start_x, int start_y, int velocity_x, int velocity_y) {
        // Any running fling is cancelled before the new one starts. The scroll tracking flag is
        // not touched here.
        mContentViewCore.cancelFling(time_ms);
        mContentViewCore.beginScroll(time_ms, start_x, start_y, velocity_x, velocity_y, true);
        mContentViewCore.startFling(time_ms, start_x, start_y, velocity_x, velocity_y, true);
    }

    public void cancelFling(long time_ms) {
        mContentViewCore.cancelFling(time_ms);
    }

    public Runnable mAutoScaleEnd = new Runnable() {
        public void run() {
            // Uses the current wall-clock time, since no caller timestamp is available inside the
            // runnable.
            endScale(System.currentTimeMillis());
        }
    };

    public Runnable mAutoScrollEnd = new Runnable() {
        public void run() {
            endScroll(System.currentTimeMillis());
        }
    };
}
