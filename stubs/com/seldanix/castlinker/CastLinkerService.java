package com.seldanix.castlinker;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the CastLinker link service, which runs outside the app and links phones to the
 * app's receiver pins. A small program on this machine, plain Java (no Android):
 * <ul>
 * <li>A pin connects and sends its socket pair id as its first line (4 characters, e.g. "RVC_").</li>
 * <li>A sender (the phone side) connects and sends "sender &lt;pair id&gt;" as its first line.</li>
 * <li>Then every line a sender sends goes to the pin of its pair id (kept until that pin links),
 * and every line a pin sends goes to each sender of its pair id.</li>
 * </ul>
 * {@code java -cp target/classes com.seldanix.castlinker.CastLinkerService} serves on
 * castlinker.host:castlinker.port (system properties, default 127.0.0.1:9830) until it is killed;
 * with the arguments {@code <pair id> <line>} it acts as the phone instead: sends that line to the
 * pair and prints each line coming back until castlinker.wait ms (default 3000) pass without one.
 */
public class CastLinkerService implements Closeable {
    private static final String SENDER = "sender ";

    private final ServerSocket mServerSocket;
    private final Map<String, Link> mPins = new HashMap<String, Link>();
    private final Map<String, List<Link>> mSenders = new HashMap<String, List<Link>>();
    private final Map<String, List<String>> mWaiting = new HashMap<String, List<String>>();

    private static class Link {
        final Socket socket;
        final Writer out;
        final String pairId;

        Link(Socket socket, String pairId) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            this.pairId = pairId;
        }

        void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                log(pairId + ": send failed: " + e);
            }
        }
    }

    public CastLinkerService(ServerSocket server_socket) {
        mServerSocket = server_socket;
    }

    private static void log(String line) {
        System.out.println("CastLinker: " + line);
    }

    /** Accepts links on a daemon thread until close(). */
    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        socket = mServerSocket.accept();
                    } catch (IOException e) {
                        return;
                    }
                    Thread link_thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            serveLink(socket);
                        }
                    }, "CastLinkerLink");
                    link_thread.setDaemon(true);
                    link_thread.start();
                }
            }
        }, "CastLinkerService");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        mServerSocket.close();
        synchronized (this) {
            for (Link pin : mPins.values()) {
                pin.socket.close();
            }
            for (List<Link> senders : mSenders.values()) {
                for (Link sender : senders) {
                    sender.socket.close();
                }
            }
        }
    }

    private void serveLink(Socket socket) {
        Link link = null;
        boolean is_sender = false;
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String first = in.readLine();
            if (first == null) {
                return;
            }
            is_sender = first.startsWith(SENDER);
            link = new Link(socket, is_sender ? first.substring(SENDER.length()) : first);
            synchronized (this) {
                if (is_sender) {
                    log("sender of " + link.pairId + " linked");
                    senders(link.pairId).add(link);
                } else {
                    log("pin " + link.pairId + " linked");
                    mPins.put(link.pairId, link);
                    List<String> waiting = mWaiting.remove(link.pairId);
                    if (waiting != null) {
                        for (String line : waiting) {
                            link.send(line);
                        }
                    }
                }
            }
            String line;
            while ((line = in.readLine()) != null) {
                pass(link, is_sender, line);
            }
        } catch (IOException e) {
            // the link is gone
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            if (link != null) {
                synchronized (this) {
                    if (is_sender) {
                        senders(link.pairId).remove(link);
                    } else if (mPins.get(link.pairId) == link) {
                        mPins.remove(link.pairId);
                    }
                }
                log((is_sender ? "sender of " : "pin ") + link.pairId + " gone");
            }
        }
    }

    private synchronized void pass(Link from, boolean from_sender, String line) {
        if (from_sender) {
            log("sender -> " + from.pairId + ": " + line);
            Link pin = mPins.get(from.pairId);
            if (pin != null) {
                pin.send(line);
            } else {
                List<String> waiting = mWaiting.get(from.pairId);
                if (waiting == null) {
                    waiting = new ArrayList<String>();
                    mWaiting.put(from.pairId, waiting);
                }
                waiting.add(line);
            }
        } else {
            log(from.pairId + " -> sender: " + line);
            for (Link sender : senders(from.pairId)) {
                sender.send(line);
            }
        }
    }

    private List<Link> senders(String pair_id) {
        List<Link> senders = mSenders.get(pair_id);
        if (senders == null) {
            senders = new ArrayList<Link>();
            mSenders.put(pair_id, senders);
        }
        return senders;
    }

    public static void main(String[] args) throws IOException {
        String host = System.getProperty("castlinker.host", "127.0.0.1");
        int port = Integer.getInteger("castlinker.port", 9830);
        if (args.length == 0) {
            CastLinkerService service = new CastLinkerService(
                    new ServerSocket(port, 50, InetAddress.getByName(host)));
            log("listening on " + host + ":" + port);
            service.start();
            while (true) {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } else if (args.length == 2) {
            try (Socket socket = new Socket(host, port)) {
                socket.setSoTimeout(Integer.getInteger("castlinker.wait", 3000));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(SENDER + args[0] + "\n" + args[1] + "\n");
                out.flush();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println(line);
                }
            } catch (SocketTimeoutException e) {
                // nothing more came back
            }
        } else {
            System.err.println("usage: CastLinkerService [<pair id> <line>]");
            System.exit(2);
        }
    }
}
