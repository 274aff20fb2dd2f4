/*
 * Stand-in for the internet radio server that the tracks point at: a SHOUTcast-style stream server
 * (a live MP3 stream and its "7.html" status page) that also hosts the remote track files and the
 * podcast feed. The real server can't be had here, so this one runs on this machine:
 *
 *     java stubs/server/StreamServer.java 8765 stubs/server/files [maxListeners bitrate "song title"]
 *
 * Paths: /live (endless audio/mpeg stream looping the audio frames of track1.mp3, paced at the
 * bitrate), /7.html (CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE of that stream), and
 * /files/<name> (the files of the folder). Tests may run it in-process (port 0 picks a free port).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;

    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    public StreamServer(int port, File folder, int maxListeners, int bitrate, String songTitle) throws IOException {
        this.folder = folder;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/live", this::live);
        http.createContext("/7.html", this::status);
        http.createContext("/files/", this::file);
        http.setExecutor(executor);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Streams the audio frames of track1.mp3 over and over, at the bitrate, until the client goes away. */
    private void live(HttpExchange exchange) throws IOException {
        byte[] audio = withoutId3Tag(Files.readAllBytes(new File(folder, "track1.mp3").toPath()));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        listenerJoined(exchange.getRemoteAddress().getAddress().getHostAddress());
        long bytesPerSecond = bitrate * 1000L / 8;
        long started = System.currentTimeMillis();
        long sent = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(audio);
                out.flush();
                sent += audio.length;
                long ahead = sent * 1000 / bytesPerSecond - (System.currentTimeMillis() - started);
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left or the server stopped
        } finally {
            listenerLeft();
        }
    }

    private synchronized void listenerJoined(String address) {
        uniqueListeners.add(address);
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
    }

    private synchronized void listenerLeft() {
        currentListeners--;
    }

    /** The SHOUTcast v1 status page: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE (status 1 = online). */
    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size()
                    + "," + bitrate + "," + songTitle;
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        return "application/octet-stream";
    }

    /** Drops a leading ID3v2 tag, so that the looped stream holds audio frames only. */
    private static byte[] withoutId3Tag(byte[] mp3) {
        if (mp3.length < 10 || mp3[0] != 'I' || mp3[1] != 'D' || mp3[2] != '3') {
            return mp3;
        }
        int size = (mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f);
        return Arrays.copyOfRange(mp3, 10 + size, mp3.length);
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 32,
                args.length > 3 ? Integer.parseInt(args[3]) : 128,
                args.length > 4 ? args[4] : "Stand-in song");
        server.start();
        System.out.println("Stream server on http://localhost:" + server.getPort() + "/ (live, 7.html, files/)");
    }
}
