package cn.seldanix.base;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * A local HTTP forward proxy, exposed to page script as "jHttpProxy". A client on this machine
 * sends it a request for an absolute URL ("GET http://host:port/path HTTP/1.1"); the proxy sends
 * the request on to that host and relays the answer back whole, one request a connection. It
 * listens on the loopback address at the port the JVM setting "seldanix.http_proxy.port" names
 * (9821 when unset).
 */
public class HttpProxy {
    private static final String TAG = "HttpProxy";
    public static final String PORT_SETTING = "seldanix.http_proxy.port";
    private static final int DEFAULT_PORT = 9821;
    private volatile int mPort = 0;

    /** The port the proxy listens on; 0 while it does not listen. */
    @JavascriptInterface
    public int getPort() {
        return mPort;
    }

    /** Throws IOException when the port can't be had (e.g. it is in use). */
    public void startProxy() throws IOException {
        int port = Integer.getInteger(PORT_SETTING, DEFAULT_PORT);
        final ServerSocket server_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mPort = server_socket.getLocalPort();
        Log.i(TAG, "startProxy(): listening on " + server_socket.getLocalSocketAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final Socket client;
                    try {
                        client = server_socket.accept();
                    } catch (IOException e) {
                        Log.e(TAG, "proxy stopped: " + e.getMessage());
                        return;
                    }
                    Thread relay = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            relay(client);
                        }
                    }, "HttpProxy-relay");
                    relay.setDaemon(true);
                    relay.start();
                }
            }
        }, "HttpProxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void relay(Socket client) {
        Socket upstream = null;
        try {
            InputStream client_in = new BufferedInputStream(client.getInputStream());
            OutputStream client_out = client.getOutputStream();
            String request_line = readLine(client_in);
            String[] parts = request_line != null ? request_line.split(" ") : new String[0];
            URL url = null;
            try {
                url = parts.length == 3 ? new URL(parts[1]) : null;
            } catch (MalformedURLException e) {
                url = null;
            }
            if (url == null || !"http".equals(url.getProtocol())) {
                answer(client_out, "400 Bad Request");
                return;
            }

            // the request as the host expects it: its path, its own Host, and a closed connection
            StringBuilder head = new StringBuilder();
            String path = url.getFile().isEmpty() ? "/" : url.getFile();
            head.append(parts[0]).append(' ').append(path).append(' ').append(parts[2]).append("\r\n");
            int port = url.getPort() != -1 ? url.getPort() : 80;
            head.append("Host: ").append(url.getHost()).append(port != 80 ? ":" + port : "").append("\r\n");
            long body_length = 0;
            for (String line; (line = readLine(client_in)) != null && !line.isEmpty(); ) {
                String name = line.substring(0, Math.max(line.indexOf(':'), 0)).trim().toLowerCase();
                if (name.equals("host") || name.equals("connection") || name.equals("proxy-connection")
                        || name.equals("keep-alive")) {
                    continue;
                }
                if (name.equals("content-length")) {
                    body_length = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
                }
                head.append(line).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");

            try {
                upstream = new Socket(url.getHost(), port);
            } catch (IOException e) {
                Log.e(TAG, "relay(): can't reach " + url.getHost() + ":" + port + ": " + e.getMessage());
                answer(client_out, "502 Bad Gateway");
                return;
            }
            OutputStream upstream_out = upstream.getOutputStream();
            upstream_out.write(head.toString().getBytes("ISO-8859-1"));
            copy(client_in, upstream_out, body_length);
            upstream_out.flush();
            copy(upstream.getInputStream(), client_out, Long.MAX_VALUE);
            client_out.flush();
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "relay() failed: " + e);
        } finally {
            close(upstream);
            close(client);
        }
    }

    private static void answer(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes("ISO-8859-1"));
        out.flush();
    }

    /** Copies up to count bytes, or until the input ends. */
    private static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while (count > 0 && (len = in.read(buffer, 0, (int) Math.min(buffer.length, count))) != -1) {
            out.write(buffer, 0, len);
            count -= len;
        }
    }

    /** A header line without its line end, or null at the end of the input. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString("ISO-8859-1");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close(): " + e.getMessage());
            }
        }
    }
}
