/*
 * A stand-in for the bookmark server, which can't be had here: a small working server over HTTP on
 * this machine, speaking the app's protobuf messages.
 *   POST /batch            BatchSubmitRequest -> BatchSubmitResponse: keeps the marker of each
 *                          MarkerAddRequest, answers code 200 and the request ids it took.
 *   POST /markers/sync     -> MarkerSyncResponse: the markers it holds, each processed (its page
 *                          fetched and parsed) the first time it is asked for.
 *   POST /markers/prefetch MarkerPrefetchRequest -> MarkerPrefetchResponse: the page's title, link
 *                          and first image.
 *   GET  /pages/NAME       the files of stubs/pages, so that a run has an article to save.
 * Start: java server.StubServer [port] (8765 when none is given); see README.md.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import message.Batch;
import message.Marker;
import message.Message;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class StubServer {
    private final HttpServer http;
    private final Path pages;
    private final Map<Long, Message.MarkItem> markers = new LinkedHashMap<>();
    private long nextId = 1000;
    /** The header code that /batch answers with: 200, or another to refuse every batch. */
    public volatile int batchCode = 200;
    /** How many batches arrived. */
    public final AtomicInteger batches = new AtomicInteger();

    public StubServer(int port, Path pages) throws IOException {
        this.pages = pages;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Several threads: a sync fetches pages that this server may serve itself.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/batch", ex -> answer(ex, batch(Batch.BatchSubmitRequest.parseFrom(ex.getRequestBody())).toByteArray()));
        http.createContext("/markers/sync", ex -> answer(ex, sync().toByteArray()));
        http.createContext("/markers/prefetch", ex -> answer(ex, prefetch(Marker.MarkerPrefetchRequest.parseFrom(ex.getRequestBody()).getUrl()).toByteArray()));
        http.createContext("/pages/", ex -> {
            Path file = pages.resolve(ex.getRequestURI().getPath().substring("/pages/".length())).normalize();
            if (file.startsWith(pages) && Files.isRegularFile(file)) {
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                answer(ex, Files.readAllBytes(file));
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The markers it holds. */
    public synchronized List<Message.MarkItem> markers() {
        return new ArrayList<>(markers.values());
    }

    private static void answer(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Batch.BatchSubmitResponse batch(Batch.BatchSubmitRequest request) {
        batches.incrementAndGet();
        Batch.BatchSubmitResponse.Builder response = Batch.BatchSubmitResponse.newBuilder()
                .setHeader(Message.Header.newBuilder().setCode(batchCode));
        if (batchCode != 200) {
            return response.build();
        }
        for (Batch.BatchItem item : request.getItemsList()) {
            try {
                Marker.MarkerAddRequest add = Marker.MarkerAddRequest.parseFrom(item.getData());
                if (add.hasMarker()) {
                    long id = nextId++;
                    markers.put(id, add.getMarker().toBuilder().setMarkId(id).setProcessFinished(false).build());
                    response.addRequestIds(item.getRequestId());
                }
            } catch (IOException e) {
                // Not a marker request: not taken.
            }
        }
        return response.build();
    }

    private Marker.MarkerSyncResponse sync() {
        Marker.MarkerSyncResponse.Builder response = Marker.MarkerSyncResponse.newBuilder()
                .setHeader(Message.Header.newBuilder().setCode(200));
        for (Message.MarkItem marker : markers()) {
            if (!marker.getProcessFinished()) {
                marker = process(marker);
                synchronized (this) {
                    markers.put(marker.getMarkId(), marker);
                }
            }
            response.addMarkers(marker);
        }
        return response.build();
    }

    /** Fetches the marker's page and sets what it shows; a page that can't be had leaves it unparsed. */
    private static Message.MarkItem process(Message.MarkItem marker) {
        Message.MarkItem.Builder done = marker.toBuilder().setProcessFinished(true);
        try {
            Document page = fetch(marker.getUrl());
            Element site = page.selectFirst("meta[property=og:site_name]");
            done.setTitle(page.title())
                    .setHtml(page.body().html())
                    .setSiteName(site != null ? site.attr("content") : URI.create(marker.getUrl()).getHost())
                    .setCoverUrl(firstImage(page))
                    .setIsParsed(true);
        } catch (IOException | IllegalArgumentException e) {
            done.setIsParsed(false);
        }
        return done.build();
    }

    private Marker.MarkerPrefetchResponse prefetch(String url) {
        Marker.MarkerPrefetchResponse.Builder response = Marker.MarkerPrefetchResponse.newBuilder().setLink(url);
        try {
            Document page = fetch(url);
            response.setTitle(page.title()).setCover(firstImage(page));
        } catch (IOException | IllegalArgumentException e) {
            // The link alone: no title, no cover.
        }
        return response.build();
    }

    /** The address of the page's first image, or "" when it has none. */
    private static String firstImage(Document page) {
        Element image = page.selectFirst("img[src]");
        return image != null ? image.absUrl("src") : "";
    }

    private static Document fetch(String url) throws IOException {
        return Jsoup.connect(url).timeout(10_000).get();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer server = new StubServer(port, Paths.get("stubs/pages").toAbsolutePath().normalize());
        System.out.println("stub server on http://localhost:" + server.port() + "/ (pages: /pages/article.html)");
    }
}
