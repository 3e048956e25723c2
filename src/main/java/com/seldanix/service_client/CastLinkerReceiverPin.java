package com.seldanix.service_client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One pin of a CastLinker socket pair: connect() links it, on a worker thread, to the CastLinker
 * service on this machine (system properties castlinker.host, default 127.0.0.1, and
 * castlinker.port, default 9830) and sends its socket pair id as the first line. Each line the
 * service passes on from the sender (the phone) is one message; sendMessageToSender sends one
 * back. onConnected, onMessage and onDisconnect run on the main looper.
 */
public abstract class CastLinkerReceiverPin {
    private static final String TAG = "CastLinkerReceiverPin";
    public static final String HOST_PROPERTY = "castlinker.host";
    public static final String PORT_PROPERTY = "castlinker.port";

    private final String mSocketPairId;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    // sockets are written off the main thread, in the order the messages were sent
    private final ExecutorService mSendExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "CastLinkerPinSend-" + mSocketPairId);
            thread.setDaemon(true);
            return thread;
        }
    });
    private Writer mWriter = null;

    public CastLinkerReceiverPin(Context ctx, String socketPairId) {
        mSocketPairId = socketPairId;
    }

    protected abstract void onConnected();

    protected abstract void onDisconnect();

    protected abstract void onMessage(String msg);

    public void connect() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLink();
            }
        }, "CastLinkerPin-" + mSocketPairId);
        thread.setDaemon(true);
        thread.start();
    }

    private void runLink() {
        String host = System.getProperty(HOST_PROPERTY, "127.0.0.1");
        int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "9830"));
        try (Socket socket = new Socket(host, port)) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            synchronized (this) {
                out.write(mSocketPairId + "\n");
                out.flush();
                mWriter = out;
            }
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    onConnected();
                }
            });
            String line;
            while ((line = in.readLine()) != null) {
                final String msg = line;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(msg);
                    }
                });
            }
        } catch (IOException e) {
            Log.e(TAG, mSocketPairId + ": link to " + host + ":" + port + " failed: " + e);
        }
        synchronized (this) {
            mWriter = null;
        }
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                onDisconnect();
            }
        });
    }

    /** Sends one message (one line) to the sender; dropped while the pin is not linked. */
    public void sendMessageToSender(final String msg) {
        mSendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (CastLinkerReceiverPin.this) {
                    if (mWriter == null) {
                        Log.e(TAG, mSocketPairId + ": not linked, message dropped");
                        return;
                    }
                    try {
                        mWriter.write(msg + "\n");
                        mWriter.flush();
                    } catch (IOException e) {
                        Log.e(TAG, mSocketPairId + ": send failed: " + e);
                    }
                }
            }
        });
    }
}
