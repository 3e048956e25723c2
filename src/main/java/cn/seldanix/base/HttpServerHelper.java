package cn.seldanix.base;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * The file server the screenshot URL names: started when made, on port 9820, it answers
 * "GET /absolute/path" with that file. A port already in use is only logged.
 */
public class HttpServerHelper {
    private static final String TAG = "HttpServerHelper";
    public static final int PORT = 9820;

    public HttpServerHelper() {
        final ServerSocket server_socket;
        try {
            server_socket = new ServerSocket(PORT);
        } catch (IOException e) {
            Log.e(TAG, "can't listen on port " + PORT + ": " + e.getMessage());
            return;
        }
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try (Socket client = server_socket.accept()) {
                        serve(client);
                    } catch (IOException e) {
                        Log.e(TAG, "serve() failed: " + e.getMessage());
                    }
                }
            }
        }, "HttpServerHelper");
        server.setDaemon(true);
        server.start();
    }

    private static void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        String[] request = String.valueOf(in.readLine()).split(" ");
        OutputStream out = client.getOutputStream();
        File file = request.length == 3 && request[0].equals("GET")
                ? new File(URLDecoder.decode(request[1].split("\\?")[0], "UTF-8")) : null;
        if (file == null || !file.isFile()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type != null ? type : "application/octet-stream")
                + "\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        try (InputStream file_in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int len; (len = file_in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
        }
    }
}
