/*
 * Stand-in for the stations' Shoutcast server and the download server, which cannot be had on
 * this machine. Plain Java on the JDK's HTTP server, listening on 127.0.0.1 only.
 *
 * It serves the files of the folder it is given. A file under live/ is a station stream: it is
 * sent over and over at the bitrate setting until the listener hangs up, and it counts as a
 * listener while it is open. Any other file is a download, sent once. /7.html is the Shoutcast
 * status page, "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,
 * songTitle" in a little HTML, from the open streams now, their peak, the distinct client
 * addresses, the bitrate setting and the song title it was given.
 *
 * Run:   java stubs/com/selberia/radioBlackMetal/StationServer.java <port> <folder> [bitrate kbps, 128] [song title]
 * Tests and the start example call start(port, folder, bitrate, songTitle) in their own JVM.
 */
package com.selberia.radioBlackMetal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StationServer {

    /** The listener limit the server reports as configured; the stand-in does not enforce it. */
    static final int MAX_LISTENERS = 32;

    private final File folder;
    private final int bitrate;
    private final String songTitle;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> clients = new HashSet<>();

    private StationServer(File folder, int bitrate, String songTitle) {
        this.folder = folder;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1],
                                  args.length > 2 ? Integer.parseInt(args[2]) : 128,
                                  args.length > 3 ? args[3] : "");
        System.out.println("Station server on http://127.0.0.1:" + server.getAddress().getPort()
                           + "/ serving " + args[1]);
    }

    /** Port 0 takes a free port; the returned server tells which, and stop(0) ends it. */
    public static HttpServer start(int port, String folder, int bitrate, String songTitle)
            throws IOException {
        StationServer station = new StationServer(new File(folder), bitrate, songTitle);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", station::handle);
        // Streams hold their thread for as long as they play.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        if (path.equals("/7.html")) {
            String stats;
            synchronized (this) {
                stats = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                        + clients.size() + "," + bitrate + "," + songTitle;
            }
            send(exchange, "text/html", ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                                         + "</head><body>" + stats + "</body></html>")
                                                .getBytes(StandardCharsets.UTF_8));
        } else if (!file.isFile() || path.contains("..")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else if (path.startsWith("/live/")) {
            stream(exchange, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, "audio/mpeg", Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(HttpExchange exchange, byte[] audio) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(audio);
                out.flush();
                // Paced as a live source plays: bytes * 8 / kbit per second = milliseconds.
                Thread.sleep(audio.length * 8L / bitrate);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }
}
