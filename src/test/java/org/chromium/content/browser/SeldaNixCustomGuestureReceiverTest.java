/*
 * Robolectric tests for SeldaNixCustomGuestureReceiver over a content-shell home tab, read through
 * the events the core records in getInputEvents. A scroll or pinch opens with one begin event, and
 * both end on their own once three seconds pass with no further call. A fling cancels any running
 * fling, begins a scroll and then starts the fling. Remote IME text and editor actions reach the
 * focused editable's input connection, while show and hide go to a PhoneImeClient.
 */
package org.chromium.content.browser;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import org.chromium.content_shell.ShellManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SeldaNixCustomGuestureReceiverTest {
    private ContentViewCore core;
    private SeldaNixCustomGuestureReceiver receiver;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShellManager shell = new ShellManager(activity);
        activity.setContentView(shell);
        core = shell.openTab(ShellManager.TAB_HOME, "http://home.test/");
        receiver = new SeldaNixCustomGuestureReceiver(core);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // the automatic ends carry the wall clock, so only their names are compared
    private List<String> events() {
        // Keeps only the first word of each end event; every other event is compared whole.
        return core.getInputEvents().stream()
                .map(e -> e.startsWith("end") ? e.split(" ")[0] : e).collect(Collectors.toList());
    }

    @Test
    public void scrollAndPinchBeginOnceAndEndThreeSecondsAfterTheLast() {
        // The begin event records the first scroll's deltas negated (-5, -6) with false as its
        // last field, unlike the fling's begin further down.
        receiver.scrollBy(10, 1, 2, 5, 6);
        receiver.scaleBy(11, 3, 4, 2f);
        idle(2000);
        // The second scroll and pinch, 2000 ms later, add no new begin and restart the timer: at
        // 2999 ms after them (4999 ms in all) there are still no ends.
        receiver.scrollBy(20, 1, 2, 7, 8);
        receiver.scaleBy(21, 3, 4, 1.5f);
        idle(2999);
        assertEquals(asList("beginScroll 10 1.0 2.0 -5.0 -6.0 false", "scrollBy 10 1.0 2.0 5.0 6.0",
                "beginPinch 11 3 4", "pinchBy 11 3 4 2.0",
                "scrollBy 20 1.0 2.0 7.0 8.0", "pinchBy 21 3 4 1.5"), events());
        // One more millisecond reaches three seconds after the last calls, so both ends appear as
        // events 7 and 8.
        idle(1);
        assertEquals(asList("endScroll", "endPinch"), events().subList(6, 8));
        // Explicit ends after the automatic ones add nothing, so the count stays at 8.
        receiver.endScroll(30);
        receiver.endScale(30);
        assertEquals(8, events().size());
    }

    @Test
    public void flingCancelsThenBeginsAndStarts() {
        // The recorded move shows only 40 5 6, so the last two arguments of moveMouse do not
        // appear in the event; the fling's begin keeps the velocities positive and ends with true.
        receiver.moveMouse(40, 5, 6, 1, 1);
        receiver.flingBy(50, 1, 2, 300, 400);
        assertEquals(asList("sendMouseMoveEvent 40 5 6", "cancelFling 50",
                "beginScroll 50 1.0 2.0 300.0 400.0 true", "startFling 50 1 2 300 400 true"), events());
    }

    @Test
    public void imeReachesTheInputConnectionAndThePhone() {
        // One-element arrays let the anonymous client change values that the test then reads.
        final List<String> started = new ArrayList<>();
        final boolean[] working = {false};
        final int[] stopped = {0};
        receiver.setPhoneImeClient(new SeldaNixCustomGuestureReceiver.PhoneImeClient() {
            public boolean isPhoneConnected() { return true; }
            public boolean isRemoteImeWorking() { return working[0]; }
            public void startRemoteIme(String text) { started.add(text); }
            public void stopRemoteIme() { stopped[0]++; }
        });
        // With no editable focused, the text and the action have nowhere to go, yet notifyImeShow
        // still starts the phone's remote IME, with an empty string, once the looper runs.
        receiver.sendRemoteImeText("x", 0, 0);
        receiver.sendRemoteImeEditorAction(EditorInfo.IME_ACTION_GO);
        receiver.notifyImeShow();
        idle(0);
        assertEquals(asList(""), started);

        // sendRemoteImeText("XY", 1, 1) turns the focused "ab" into "aXY": the text lands after
        // the first character and the b is gone.
        core.focusEditable("ab");
        AdapterInputConnection input = core.getImeAdapterForTest().getInputConnectionForTest();
        receiver.sendRemoteImeText("XY", 1, 1);
        receiver.sendRemoteImeEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("aXY", input.getText());
        assertEquals(EditorInfo.IME_ACTION_GO, input.getLastEditorAction());
        receiver.notifyImeShow();
        idle(0);
        // The second show passes the editable's current text, aXY, to the phone.
        assertEquals(asList("", "aXY"), started);

        // A hide stops the remote IME only when the client reports it working: the first hide,
        // with working false, leaves stopped at 0 and the second raises it to 1.
        receiver.notifyImeHide();
        working[0] = true;
        receiver.notifyImeHide();
        assertEquals(1, stopped[0]);
    }
}
