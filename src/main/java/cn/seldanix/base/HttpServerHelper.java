/*
 * Runs an HTTP server, built with Apache HttpCore's ServerBootstrap, that answers a request by
 * sending the local file named by the path of the request URI. The constructor builds and starts
 * the server in one step. A single catch-all handler hands each URI to serveFile, which either
 * sets a 404 status or attaches the file as the response entity. No field keeps the server once
 * the constructor returns.
 */
package cn.seldanix.base;

import android.util.Log;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;

/**
 * The file server on port 9820 of every interface, started when it is made: a request's path is
 * the absolute path of the file it gets (the screenshot URL names /sdcard/screenshot.png).
 */
public class HttpServerHelper {
    private static final String TAG = "HttpServerHelper";
    public static final int PORT = 9820;

    public HttpServerHelper() {
        HttpServer server = ServerBootstrap.bootstrap()
                .setListenerPort(PORT)
                .registerHandler("*", new HttpRequestHandler() {
                    @Override
                    public void handle(HttpRequest request, HttpResponse response, HttpContext context)
                            throws HttpException, IOException {
                        // getUri gives the raw request target, for example
                        // "/sdcard/screenshot.png?t=1", and serveFile drops the query.
                        serveFile(request.getRequestLine().getUri(), response);
                    }
                })
                .create();
        try {
            server.start();
        } catch (IOException e) {
            // A failed start (the port taken) is only logged.
            Log.e(TAG, "start file server on port " + PORT + " fail due to " + e.getMessage());
        }
    }

    private static void serveFile(String uri, HttpResponse response) {
        String path;
        try {
            // URI.getPath decodes percent escapes and drops the query and fragment, so
            // "/sdcard/a%20b.png?t=1" becomes "/sdcard/a b.png".
            path = new URI(uri).getPath();
        } catch (URISyntaxException e) {
            path = null;
        }
        File file = path != null ? new File(path) : null;
        // An unparsable URI, a missing path and a directory each get 404 with no body.
        if (file == null || !file.isFile()) {
            Log.i(TAG, "not found: " + uri);
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }
        // The type is guessed from the file name's extension alone: "screenshot.png" gives
        // "image/png", and an unknown extension falls back to application/octet-stream.
        String mime_type = URLConnection.guessContentTypeFromName(file.getName());
        response.setEntity(new FileEntity(file, mime_type != null
                ? ContentType.create(mime_type) : ContentType.APPLICATION_OCTET_STREAM));
    }
}
