package com.garlevex.remixamo.djterbaru;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the radio station's stream server, which cannot be had here: a small HTTP server.
 * GET /stream is the live stream, the bytes of the audio file looped at the bitrate;
 * GET /7.html is the status page "current,status,peak,max,unique,bitrate,title" of its own open
 * stream connections and settings; any other path is the audio file itself.
 *
 * Usage: java -cp target/classes com.garlevex.remixamo.djterbaru.StreamServer PORT FILE
 *        [TITLE [BITRATE_KBPS [MAX_LISTENERS]]]
 */
public final class StreamServer implements Closeable {
    private final ServerSocket server;
    private final byte[] audio;
    private final String title;
    private final int bitrate;
    private final int maxListeners;
    private final Set<Socket> listeners = ConcurrentHashMap.newKeySet();
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
    private int peakListeners;

    public StreamServer(int port, String file, String title, int bitrate, int maxListeners) throws IOException {
        this.audio = Files.readAllBytes(Paths.get(file));
        this.title = title;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.server = new ServerSocket(port);
        Thread accepter = new Thread(this::accept, "StreamServer");
        accepter.setDaemon(true);
        accepter.start();
    }

    /** The server with the default settings, or null when the port is taken (one already runs). */
    public static StreamServer startIfFree(int port, String file) throws IOException {
        try {
            return new StreamServer(port, file, "DJ Terbaru Radio", 64, 100);
        } catch (BindException e) {
            return null;
        }
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? args[2] : "DJ Terbaru Radio", args.length > 3 ? Integer.parseInt(args[3]) : 64,
                args.length > 4 ? Integer.parseInt(args[4]) : 100);
        System.out.println("Stream stand-in on http://localhost:" + server.getPort() + "/stream");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.close();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket listener : listeners) {
            listener.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread worker = new Thread(() -> serve(client), "StreamServer client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = request; header != null && !header.isEmpty(); ) {
                header = in.readLine();
            }
            String path = request != null && request.split(" ").length > 1 ? request.split(" ")[1] : "/";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                String body = "<html><body>" + listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                        + listenerAddresses.size() + "," + bitrate + "," + title + "</body></html>";
                respond(out, "200 OK", "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream") && listeners.size() >= maxListeners) {
                respond(out, "503 Service Unavailable", "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(socket, out);
            } else {
                respond(out, "200 OK", "audio/wav", audio);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Sends the audio again and again, a tenth of a second of it at a time, until the listener leaves. */
    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            listeners.add(socket);
            listenerAddresses.add(socket.getInetAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + title + "\r\nicy-br: " + bitrate
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            int chunk = bitrate * 1000 / 8 / 10;
            for (int offset = 0; ; ) {
                int count = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, count);
                offset = (offset + count) % audio.length;
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners.remove(socket);
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
