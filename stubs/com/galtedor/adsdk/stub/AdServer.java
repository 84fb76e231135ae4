/*
 * Stand-in for the ad network's server, for the tests and the example: a JDK HttpServer on
 * 127.0.0.1 at a free port. It serves the ad's files from stubs/ad, answers 200 to the report
 * paths under /track/, and records the path of every request it gets.
 */
package com.galtedor.adsdk.stub;

import com.galtedor.adsdk.video.AdInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

    private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "click", "close"};

    private final HttpServer server;
    private final List<String> paths = new CopyOnWriteArrayList<>();

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The ad as the network hands it out: its files and one report URL an event on this server. */
    public AdInfo ad() {
        AdInfo ad = new AdInfo();
        ad.title = "Galtedor Tiles";
        ad.desc = "Match three tiles";
        ad.iconUrl = url("/ad/icon.png");
        ad.clickUrl = url("/ad/click");
        ad.clickMode = "0";
        ad.endCardImageUrl = url("/ad/endcard.png");
        ad.videoUrl = url("/ad/video.mp4");
        for (String event : EVENTS) {
            ad.trackers.put(event, Collections.singletonList(url("/track/" + event)));
        }
        return ad;
    }

    /** Waits up to five seconds for a request to the path, and gives how many came. */
    public int count(String path) throws InterruptedException {
        for (int i = 0; i < 50 && !paths.contains(path); i++) {
            Thread.sleep(100);
        }
        return Collections.frequency(paths, path);
    }

    public List<String> paths() {
        return paths;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        Path file = Paths.get("stubs", path);
        byte[] body = new byte[0];
        int status = 200;
        if (!path.startsWith("/track/")) {
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
