/*
 * Fetches a URL's body as text with HttpURLConnection and keeps the reason for the latest failure
 * in a shared field, which getLastError reads.
 */
package cn.seldanix.dyload_base.base_utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCommunication
{
    /**
     * volatile, so a failure written on a fetching thread is seen by other threads. It is empty
     * until the first failure and no later success clears it.
     */
    private static volatile String mLastError = "";

    /**
     * The body of the URL's answer as UTF-8 text; null when the request fails or the answer is
     * not 200 (getLastError tells why).
     */
    public static String getFileStringFromServer(String url)
    {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                mLastError = "HTTP " + code + " from " + url;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            // The whole body is held in memory and decoded as UTF-8 whatever charset the response
            // declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            mLastError = e.toString();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String getLastError()
    {
        return mLastError;
    }
}
