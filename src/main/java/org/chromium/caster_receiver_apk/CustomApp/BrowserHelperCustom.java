package org.chromium.caster_receiver_apk.CustomApp;

import com.seldanix.h5runtime.BrowserExtension;
import com.seldanix.h5runtime.BrowserNavigationDelegate;
import com.seldanix.h5runtime.RuntimeProxy;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.chromium.content_public.browser.WebContents;
import org.chromium.content_shell.ShellManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The "BrowserHelper" helper: starts the browser runtime and holds the content view proxy.
 */
public class BrowserHelperCustom extends TvMainActivity.ModulesHelper {
    private final Set<ContentViewCore> mUrlListenedCores = new HashSet<ContentViewCore>();

    public BrowserHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
        SeldaNixContentViewProxy proxy = new SeldaNixContentViewProxy(main_activity);
        putModule(proxy);
        proxy.coreSetVideoLayoutLayer(main_activity.getRuntimeProxy().getVideoLayer());
        // configCustomFonts and downloadDevtoolsResources are called by page script.
        proxy.addJavascriptInterfaceNoAnnotation(getModule(BrowserExtension.class), "jBrowserExtension");
    }

    /** Makes the browser runtime, so getRuntimeProxy() works from here on. */
    public static void loadEarly(TvMainActivity main_activity) {
        new RuntimeProxy(main_activity, main_activity.getRootLayout(), main_activity.getModuleHub());
    }

    /** Sends the named tab's URL changes to BrowserNavigationDelegate.setCurrentUrl, once per tab. */
    public void registerUrlChangeListener(String new_tab_name) {
        ContentViewCore core = getModule(ShellManager.class).getTab(new_tab_name);
        if (core == null || !mUrlListenedCores.add(core)) {
            return;
        }
        core.getWebContents().addObserver(new WebContents.Observer() {
            @Override
            public void onLoadFinished(String url) {
                getModule(BrowserNavigationDelegate.class).setCurrentUrl(url);
            }
        });
    }
}
