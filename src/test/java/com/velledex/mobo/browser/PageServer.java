package com.velledex.mobo.browser;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A small HTTP server on 127.0.0.1 for the tests: serves the pages added to it and keeps the size of each request. */
class PageServer implements Closeable {
    private static final byte[] NOT_FOUND = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final Map<String, byte[]> responses = new ConcurrentHashMap<>();
    final Map<String, Integer> requestSizes = new ConcurrentHashMap<>();

    PageServer() throws IOException {
        Thread thread = new Thread(this::serve, "PageServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Serves body at path; returns its URL. */
    String add(String path, String body) {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n";
        responses.put(path, (head + body).getBytes(StandardCharsets.UTF_8));
        return url(path);
    }

    /** Serves the response at path as it is, head and all. */
    void addResponse(String path, String response) {
        responses.put(path, response.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    int responseSize(String path) {
        return responses.get(path).length;
    }

    /** A URL on a port where nothing listens. */
    static String refusedUrl() throws IOException {
        return "http://127.0.0.1:" + com.velledex.web.LocalServers.closedPort() + "/refused";
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder request = new StringBuilder();
                for (int c; !request.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) request.append((char) c);
                String path = request.toString().split(" ")[1];
                requestSizes.put(path, request.length());
                socket.getOutputStream().write(responses.getOrDefault(path, NOT_FOUND));
            } catch (IOException | RuntimeException e) {
                // closed, or a broken request
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
