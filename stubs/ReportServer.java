/*
 * Stand-in for the app's report server (https://reports.example/api/...), which can't be had here:
 * a small working replacement on this machine's loopback. It takes a POST to /crash, /requests and
 * /reports (the paths under the real server's /api), keeps each report it is sent (its content
 * type, then its body) as a file of its folder, and answers 201 with a line about what it kept.
 * Any other path or method gets 404.
 *
 * Start it:  java stubs/ReportServer.java PORT [FOLDER]   (FOLDER defaults to ./reports)
 * Point a debuggable app at it by writing http://127.0.0.1:PORT to the app's files/e2e-report-base.
 */
package ru.velnorio.airy.stubs;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReportServer {

    private static final List<String> PATHS = Arrays.asList("/crash", "/requests", "/reports");

    private final HttpServer server;
    private final File folder;
    private final AtomicInteger kept = new AtomicInteger();

    public ReportServer(int port, File folder) throws IOException {
        this.folder = folder;
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot make " + folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !PATHS.contains(path)) {
            answer(exchange, 404, "no such report endpoint: " + path);
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        File report = new File(folder, kept.incrementAndGet() + "-" + path.substring(1) + ".txt");
        byte[] head = ("Content-Type: " + type + "\n\n").getBytes(StandardCharsets.UTF_8);
        byte[] whole = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, whole, head.length, body.length);
        Files.write(report.toPath(), whole);
        answer(exchange, 201, "kept " + report.getName() + ": " + body.length + " bytes of " + type);
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 1 ? args[1] : "reports");
        ReportServer server = new ReportServer(Integer.parseInt(args[0]), folder);
        System.out.println("report server on http://127.0.0.1:" + server.port() + ", keeping reports in "
            + folder.getAbsolutePath());
    }
}
