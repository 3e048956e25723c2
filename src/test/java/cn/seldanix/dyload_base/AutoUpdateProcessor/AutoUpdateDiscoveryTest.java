/*
 * Tests discovery and version-info parsing against a local HTTP server that answers for every
 * remote host: setUp starts it on a free port and points the JVM HTTP proxy at it, so requests to
 * any http host arrive there and are answered from the pages map by path. Discovery has to give a
 * URL only on a success answer, and the parser has to build package URLs from basepath, dir and
 * name, honor market codes and return fixed codes on bad input.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud's hosts reach a server on this machine through the JVM's HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateDiscoveryTest {
    private static final String FIELDS = "<dir>apk</dir><name>app-2.apk</name><md5>0123abcd</md5>"
            + "<desc>d.txt</desc><vername>2.0.0</vername><vercode>2</vercode>";
    private static final String INFO = "http://downloads.example/v/";

    private final Map<String, String> pages = new HashMap<>();
    private String lastQuery;
    private HttpServer server;

    private static String versionInfo(String fields) {
        return "<root><basepath>/files</basepath><packages><package marketcode=\"1000\" type=\"release\">"
                + fields + "</package></packages></root>";
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            lastQuery = ex.getRequestURI().getRawQuery();
            String body = pages.get(ex.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // A path missing from pages answers 404 with no body, since length -1 tells the server
            // that no body follows.
            ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static String discover() {
        // Resets the last failure reason so each check sees only the reason set by this call.
        FailedReason.setFailedReason("test", 0, "reset");
        return AutoUpdateDiscoveryUtils.getUrlFromDiscovery("key", "token", "apk-upgrade", "release");
    }

    @Test
    public void discoveryGivesUrlOnlyOnSuccess() {
        pages.put("/entrance_v1.php", "{\"ajaxResult\":\"success\",\"url\":\"" + INFO + "full.xml\"}");
        assertEquals(INFO + "full.xml", discover());
        // The query carries the category and subtype, with the key sent as timestamp and the token
        // as token.
        assertEquals("category=apk-upgrade&subtype=release&timestamp=key&token=token", lastQuery);

        // A failed answer, a body that is not JSON and a missing page (null, so 404) each give
        // null and leave -17 as the last reason.
        for (String answer : new String[] {"{\"ajaxResult\":\"failed\"}", "not json", null}) {
            pages.put("/entrance_v1.php", answer);
            assertNull(answer, discover());
            assertEquals(answer, -17, FailedReason.getLastReason());
        }
        // Port 1 sends the proxied request where nothing listens, so the connection fails and the
        // same -17 results.
        System.setProperty("http.proxyPort", "1"); // nothing answers
        assertNull(discover());
        assertEquals(-17, FailedReason.getLastReason());
    }

    @Test
    public void versionInfoParsing() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        pages.put("/v/full.xml", versionInfo(FIELDS));
        pages.put("/v/nomd5.xml", versionInfo(FIELDS.replace("<md5>0123abcd</md5>", "")));
        pages.put("/v/nobase.xml", "<root/>");

        AUVersionInfoParser parser = new AUVersionInfoParser(ctx);
        assertEquals(0, parser.parseVersionInfo(INFO + "full.xml", null));
        assertEquals("http://downloads.example/files/apk/app-2.apk", parser.getPackageUrl());
        assertEquals("0123abcd", parser.getPackageMD5());
        assertEquals("2.0.0", parser.getPackageVerName());
        assertEquals("2", parser.getPackageVerCode());

        // an https info URL (its cached copy read again) and an https basepath
        String https = INFO.replace("http:", "https:") + "full.xml";
        assertEquals(0, parser.parseVersionInfo(https, https));
        assertEquals("https://downloads.example/files/apk/app-2.apk", parser.getPackageUrl());
        // A basepath that is a full https URL replaces the info URL's host instead of being
        // appended to it.
        pages.put("/v/cdn.xml", versionInfo(FIELDS).replace("/files", "https://cdn.example/files"));
        assertEquals(0, parser.parseVersionInfo(INFO + "cdn.xml", null));
        assertEquals("https://cdn.example/files/apk/app-2.apk", parser.getPackageUrl());

        // A fresh parser, so the null URL and version code "0" come from this call alone; parsing
        // still returns 0 when no package has the market code.
        parser = new AUVersionInfoParser(ctx); // no package for market code 1212
        assertEquals(0, parser.parseVersionInfo(INFO + "full.xml", null, 1212));
        assertEquals("0", parser.getPackageVerCode());
        assertNull(parser.getPackageUrl());

        // A missing md5 and a document without basepath both give -7, and a page the server does
        // not have gives -2.
        assertEquals(-7, new AUVersionInfoParser(ctx).parseVersionInfo(INFO + "nomd5.xml", null));
        assertEquals(-7, new AUVersionInfoParser(ctx).parseVersionInfo(INFO + "nobase.xml", null));
        assertEquals(-2, new AUVersionInfoParser(ctx).parseVersionInfo(INFO + "missing.xml", null));
    }
}
