/*
 * Robolectric tests for SeldaNixContentViewProxy over content-shell tabs. Each test builds an
 * Activity that hosts a ShellManager, binds the proxy to tab cores with resetContentView and
 * checks what reaches each core. The first test checks that interfaces and the video layer given
 * before or after binding are applied to every newly bound core, in registration order, and that
 * listeners hear each change of core, null included. The other tests cover scripts sent before and
 * after a core exists, history moves made through the proxy, and the fixed answers of a proxy with
 * no core.
 */
package org.chromium.content.browser;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import org.chromium.content_public.browser.NavigationController;
import org.chromium.content_shell.ShellManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SeldaNixContentViewProxyTest {
    public static class Bridge {
        @JavascriptInterface
        public String ping() { return "pong"; }
        public String plain() { return "plain"; }
    }

    private ShellManager shell;
    private SeldaNixContentViewProxy proxy;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shell = new ShellManager(activity);
        activity.setContentView(shell);
        // The proxy starts with no core; each test binds one explicitly with resetContentView.
        proxy = new SeldaNixContentViewProxy(activity);
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then, which is how the
     * proxy's delayed posts are driven.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * "a" comes from addJavascriptInterface and exposes only the annotated ping, so calling plain
     * throws; "b" comes from the NoAnnotation variant and exposes plain as well. "c" is added only
     * after the first bind, so finding it also shows that late additions are kept for later cores.
     */
    private static void assertVariants(ContentViewCore core) {
        assertEquals(asList("a", "b", "c"), core.getJavascriptInterfaceNames());
        assertEquals("pong", core.callJavascriptInterface("a", "ping"));
        assertThrows(IllegalArgumentException.class, () -> core.callJavascriptInterface("a", "plain"));
        assertEquals("plain", core.callJavascriptInterface("b", "plain"));
    }

    @Test
    public void bindsCoresAndRegistersInterfacesInOrderOnEachNewCore() {
        final List<ContentViewCore> changes = new ArrayList<>();
        // The listener, the layer and the first two interfaces are all set before any core exists,
        // so the proxy has to hold them and apply them when it binds.
        proxy.addCoreChangedListener(changes::add);
        FrameLayout layer = new FrameLayout(shell.getContext());
        proxy.coreSetVideoLayoutLayer(layer);
        proxy.addJavascriptInterface(new Bridge(), "a");
        proxy.addJavascriptInterfaceNoAnnotation(new Bridge(), "b");

        ContentViewCore home = shell.openTab(ShellManager.TAB_HOME, "http://home.test/");
        proxy.resetContentView(home);
        // Added while bound: it must reach the current core at once and also be kept for cores
        // bound later.
        proxy.addJavascriptInterface(new Bridge(), "c");
        assertVariants(home);
        assertSame(home.getContainerView(), proxy.getContentView());

        // Rebinding the same core must not notify again: the listener log below holds home once.
        proxy.resetContentView(home);
        ContentViewCore tab = shell.openTab("tab", "http://tab.test/");
        proxy.resetContentView(tab);
        assertVariants(tab);
        // The layer given before any core existed is handed to the second core as well.
        assertSame(layer, tab.getVideoLayoutLayer());

        // Unbinding with null counts as a change for listeners and leaves the proxy invalid.
        proxy.resetContentView(null);
        assertEquals(asList(home, tab, null), changes);
        assertFalse(proxy.isContentViewValid());
    }

    @Test
    public void scriptsReachThePageAndEnsuredEvalWaitsForACore() {
        // Sent with no core: evaluateJavaScript drops lost(), which never shows up, while
        // ensuredEvalScript keeps late() and delivers it later.
        proxy.evaluateJavaScript("lost()");
        proxy.ensuredEvalScript("late()");
        idle(3000);
        ContentViewCore home = shell.openTab(ShellManager.TAB_HOME, "http://home.test/");
        proxy.resetContentView(home);
        proxy.evaluateJavaScript("now()");
        // Binding does not deliver late() by itself, and neither does the earlier 3000 ms idle; it
        // appears only after the further 6000 ms of idling.
        assertEquals(asList("now()"), home.getWebContents().getEvaluatedScripts());
        idle(1000);
        idle(5000);
        assertEquals(asList("now()", "late()"), home.getWebContents().getEvaluatedScripts());
    }

    @Test
    public void navigationFollowsTheHistory() {
        ContentViewCore home = shell.openTab(ShellManager.TAB_HOME, "http://a.test/");
        proxy.resetContentView(home);
        // History is built through the core's NavigationController; the proxy only reads it and
        // moves along it.
        NavigationController nav = home.getWebContents().getNavigationController();
        nav.loadUrl("http://b.test/");
        nav.loadUrl("http://c.test/");
        proxy.goBack();
        assertEquals("http://b.test/", proxy.getUrl());
        assertTrue(proxy.canGoBack());
        assertTrue(proxy.canGoForward());
        proxy.goForward();
        assertEquals("http://c.test/", proxy.getUrl());
        assertFalse(proxy.canGoForward());

        // Going back to b and then loading d drops c from forward history.
        proxy.goBack();
        nav.loadUrl("http://d.test/");
        assertFalse(proxy.canGoForward());
        // clearHistory removes the back entries but keeps the current page.
        proxy.clearHistory();
        assertFalse(proxy.canGoBack());
        assertEquals("http://d.test/", proxy.getUrl());
    }

    @Test
    public void unboundProxyAnswersDefaults() {
        proxy.goBack();
        proxy.stopLoading();
        proxy.scrollBy(5, 5);
        proxy.showImeIfNeeded();
        assertFalse(proxy.canGoBack());
        assertFalse(proxy.canGoForward());
        assertEquals(1.0f, proxy.getScale(), 0f);
        assertEquals("about:blank", proxy.getUrl());
        assertEquals(new Rect(0, 0, 0, 0), proxy.coreGetWebPageBounds());
        assertNull(proxy.getParserToken("http://v.test/"));
    }
}
