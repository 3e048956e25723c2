package org.chromium.userlog;

import cn.seldanix.process_utils.SystemInfo;

/**
 * Shared helpers of the user logs: the device's LAN address, looked up by GetLocalIpAddress and
 * read by getLocalIpAddress.
 */
public class CommonFunc {
    private static CommonFunc sInstance = null;
    private String mLocalIpAddress = null;

    public static synchronized CommonFunc getInstance() {
        if (sInstance == null) {
            sInstance = new CommonFunc();
        }
        return sInstance;
    }

    /** Looks the LAN (IPv4 of a wlan or eth interface) address up again and keeps it. */
    public String GetLocalIpAddress() {
        mLocalIpAddress = SystemInfo.getIPAddress(true);
        return mLocalIpAddress;
    }

    /** The address the last GetLocalIpAddress found. */
    public String getLocalIpAddress() {
        return mLocalIpAddress;
    }
}
