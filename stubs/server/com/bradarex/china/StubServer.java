/*
 * Stand-in for the app's server, which can't be had here: it serves the files of one folder on
 * this machine. POST /downloadcode takes the form fields fileAudio and fileVideo (names without
 * extension) and answers the URLs of the matching files, or success false when either is missing;
 * GET /files/<name> returns a file's bytes.
 */
package com.bradarex.china;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    private final File folder;
    private final HttpServer server;

    public StubServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/downloadcode", this::downloadCode);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void downloadCode(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        File audio = find(form.get("fileAudio"));
        File video = find(form.get("fileVideo"));
        String body = audio == null || video == null ? "{\"success\":false}"
                : "{\"success\":true,\"data\":{\"fileAudio\":\"" + url() + "/files/" + audio.getName()
                + "\",\"fileVideo\":\"" + url() + "/files/" + video.getName() + "\"}}";
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** The file in the folder whose name without its extension is baseName, or null. */
    private File find(String baseName) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (file.isFile() && (dot < 0 ? name : name.substring(0, dot)).equals(baseName)) {
                return file;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
