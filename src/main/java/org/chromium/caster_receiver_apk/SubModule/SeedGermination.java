/*
 * Reads the bundled asset germination.js in full and hands its text, decoded as UTF-8, to the
 * content view proxy to run on the page; a read failure is only logged and no script runs.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.chromium.content.browser.SeldaNixContentViewProxy;

/**
 * Runs the germination script that ships with the app (the asset "germination.js") on the page.
 */
public class SeedGermination {
    private static final String TAG = "SeedGermination";
    private static final String SCRIPT_ASSET = "germination.js";

    public static void injectGerminationJs(SeldaNixContentViewProxy content_view_proxy) {
        Context context = content_view_proxy.getContentView().getContext();
        try {
            InputStream in = context.getAssets().open(SCRIPT_ASSET);
            ByteArrayOutputStream script = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Copies up to 4096 bytes at a time until read returns -1, so a script of any length
            // is read whole; decoding only after the loop keeps a multi-byte UTF-8 character from
            // being split across two buffers.
            while ((len = in.read(buffer)) != -1) {
                script.write(buffer, 0, len);
            }
            in.close();
            content_view_proxy.ensuredEvalScript(script.toString("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "injectGerminationJs(): can't read " + SCRIPT_ASSET + ": " + e.getMessage());
        }
    }
}
