/*
 * Stand-in for the vendor's cloud: the discovery service (entrance_v1.php), the download host
 * (version info XML, packages, images, the devtools pak) and the user log receiver. One small
 * HTTP server on this machine; runs point discovery.vendor.example and downloads.example at it
 * with the JVM's http.proxyHost/http.proxyPort, so it takes absolute-URI (proxy) requests and
 * answers by path whatever the host.
 *
 *   java -cp target/classes vendorcloud.VendorCloud <folder> [port]
 *
 * <folder>/discovery.properties maps "category.subtype" to the URL discovery answers, read anew
 * for each request; every other path is a file of <folder>. POST /userlog prints the posted user
 * log JSON on standard output.
 */
package vendorcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VendorCloud {
    public static final String CONFIG = "discovery.properties";
    private final File mFolder;
    private final HttpServer mServer;

    /** Listens on 127.0.0.1 at port (0: any free port) until stop. */
    public VendorCloud(File folder, int port) throws IOException {
        mFolder = folder.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/entrance_v1.php")) {
                discovery(ex);
            } else if (path.equals("/userlog") && ex.getRequestMethod().equals("POST")) {
                String log = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("userlog: " + log);
                answer(ex, 200, new byte[0]);
            } else {
                File file = new File(mFolder, path).getCanonicalFile();
                boolean inside = file.getPath().startsWith(mFolder.getPath() + File.separator);
                if (inside && file.isFile()) {
                    answer(ex, 200, Files.readAllBytes(file.toPath()));
                } else {
                    answer(ex, 404, new byte[0]);
                }
            }
        } finally {
            ex.close();
        }
    }

    /** {"ajaxResult":"success","url":...} for a configured category and subtype, else a failure. */
    private void discovery(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Properties config = new Properties();
        File config_file = new File(mFolder, CONFIG);
        if (config_file.isFile()) {
            try (InputStream in = new FileInputStream(config_file)) {
                config.load(in);
            }
        }
        String url = config.getProperty(query.get("category") + "." + query.get("subtype"));
        String body = url == null ? "{\"ajaxResult\":\"failed\"}"
                : "{\"ajaxResult\":\"success\",\"url\":\"" + url.replace("\"", "\\\"") + "\"}";
        System.out.println("discovery " + raw + " -> " + body);
        answer(ex, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: vendorcloud.VendorCloud <folder> [port]");
            System.exit(2);
        }
        VendorCloud cloud = new VendorCloud(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("vendor cloud on 127.0.0.1:" + cloud.getPort() + " serving " + cloud.mFolder);
    }
}
