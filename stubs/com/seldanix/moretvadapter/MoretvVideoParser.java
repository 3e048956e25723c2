package com.seldanix.moretvadapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the MoreTV video parsing service (the MoreTV adapter's MoretvVideoParser).
 *
 * parseVideo reads the page at the URL on a worker thread of its own (requests run side by side)
 * and answers ParseResultCallback.notifyParseResult on the main looper: true with
 * {"preferredUrl": the first .m3u8 address in the page, "urls": every one in page order,
 * "definition": the target definition ("" when none was set), "htmlUrl": the page's address}
 * when the page has one; false with {"htmlUrl": ...} when it has none. htmlUrl is the address
 * asked for once its page was read, null when no page could be read (a bad address, no answer or
 * an HTTP error status). Addresses
 * are tokens ending in .m3u8 (a query may follow) between quotes, spaces or brackets, relative ones
 * taken against the page's address. needCrack is ignored (nothing is protected here).
 *
 * getHttpAgentUrlWithHeader gives an address of a small relay on 127.0.0.1 (port: system property
 * moretv.relay.port, 9822 when unset, 0 any free port) that fetches the m3u8 address with the given
 * request headers and answers its playlist, relative entries made absolute.
 */
public class MoretvVideoParser {
    private static final String TAG = "MoretvVideoParser";
    public static final String RELAY_PORT_SETTING = "moretv.relay.port";
    private static final Pattern M3U8 = Pattern.compile("[^\\s\"'<>()]+\\.m3u8(\\?[^\\s\"'<>()]*)?");

    public interface ParseResultCallback {
        void notifyParseResult(boolean status, String htmlUrl, String result);
    }

    private static HttpServer sRelay = null;
    private static final Map<String, Object[]> sRelayed = new ConcurrentHashMap<String, Object[]>();
    private static final AtomicInteger sRelayCount = new AtomicInteger();

    private final Context mContext;
    private final ParseResultCallback mCallback;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile String mDefinition = "";

    public MoretvVideoParser(Context context, ParseResultCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void setTargetDefinition(String definition) {
        mDefinition = definition;
    }

    public void parseVideo(final String url, boolean needCrack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                parse(url);
            }
        }, TAG).start();
    }

    private void parse(String url) {
        String page_url = null;
        JSONObject result = new JSONObject();
        JSONArray urls = new JSONArray();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            page_url = url;
            Matcher matcher = M3U8.matcher(page);
            while (matcher.find()) {
                urls.put(new URL(connection.getURL(), matcher.group()).toString());
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "page not read: " + url + ": " + e);
        }
        try {
            result.put("htmlUrl", page_url);
            if (urls.length() > 0) {
                result.put("preferredUrl", urls.get(0)).put("urls", urls).put("definition", mDefinition);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final boolean status = urls.length() > 0;
        final String html_url = page_url;
        final String answer = result.toString();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.notifyParseResult(status, html_url, answer);
            }
        });
    }

    public String getHttpAgentUrlWithHeader(String m3u8_url, HashMap<String, String> header) {
        synchronized (MoretvVideoParser.class) {
            if (sRelay == null) {
                try {
                    int port = Integer.parseInt(System.getProperty(RELAY_PORT_SETTING, "9822"));
                    sRelay = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                    sRelay.createContext("/agent/", MoretvVideoParser::relay);
                    sRelay.start();
                } catch (IOException e) {
                    Log.e(TAG, "relay not started: " + e);
                    sRelay = null;
                    return null;
                }
            }
        }
        String id = sRelayCount.incrementAndGet() + ".m3u8";
        sRelayed.put(id, new Object[] {m3u8_url, new HashMap<String, String>(header)});
        return "http://127.0.0.1:" + sRelay.getAddress().getPort() + "/agent/" + id;
    }

    @SuppressWarnings("unchecked")
    private static void relay(HttpExchange exchange) throws IOException {
        Object[] relayed = sRelayed.get(exchange.getRequestURI().getPath().substring("/agent/".length()));
        try {
            if (relayed == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL((String) relayed[0]).openConnection();
            for (Map.Entry<String, String> entry : ((Map<String, String>) relayed[1]).entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                exchange.sendResponseHeaders(code, -1);
                return;
            }
            String playlist;
            try (InputStream in = connection.getInputStream()) {
                playlist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            StringBuilder out = new StringBuilder();
            for (String line : playlist.split("\r?\n")) {
                boolean uri = !line.trim().isEmpty() && !line.startsWith("#");
                out.append(uri ? new URL(connection.getURL(), line.trim()).toString() : line).append('\n');
            }
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } catch (IOException e) {
            Log.w(TAG, "relay failed: " + e);
            exchange.sendResponseHeaders(502, -1);
        } finally {
            exchange.close();
        }
    }
}
