package com.seldanix.h5runtime;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldanix.h5runtime.resource.R;

/**
 * The home page URL: the one saved from the cloud, else the one shipped with the app.
 */
public class HomepageLocation {
    private static final String PREFS = "homepage_location";
    private static final String KEY_URL = "url";
    private final Context mContext;

    public HomepageLocation(Context context) {
        mContext = context;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getLocation() {
        return prefs().getString(KEY_URL, mContext.getString(R.string.homepage_url));
    }

    /** Saved for the next start; the running home tab keeps its page. */
    public void setLocation(String url) {
        prefs().edit().putString(KEY_URL, url).apply();
    }
}
