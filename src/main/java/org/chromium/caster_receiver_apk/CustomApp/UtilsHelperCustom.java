package org.chromium.caster_receiver_apk.CustomApp;

import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.caster_receiver_apk.UtilsHelper;

/**
 * The "UtilsHelper" helper (scripts and system API): the UtilsHelper with the page's
 * DownloadManager.
 */
public class UtilsHelperCustom extends UtilsHelper {
    public UtilsHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
        putModule(new DownloadManager(main_activity.getActualActivity()));
    }
}
