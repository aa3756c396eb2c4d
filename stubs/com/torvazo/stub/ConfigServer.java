// Stand-in for the app's config server, whose address is one of the code's encoded constants
// (AppUtils.getConfigString). An HTTP server on 127.0.0.1 at a free port that answers the form
// POSTs made by RequestVerifier/ConfigFetcher ("key", "pkg", "lang"; a token in the query) in the
// form the app reads: the base64 of the plain text published for that key. What it publishes comes
// only from the data file it is given (a properties file, key=text, UTF-8), read on each request;
// a key the file does not list gets 404. The app uses it when the system property
// "btaf.configServer" holds its url().
package com.torvazo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

public final class ConfigServer {
    private final HttpServer server;
    private final File dataFile;

    private ConfigServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /** Starts a server that publishes what dataFile holds. */
    public static ConfigServer start(File dataFile) throws IOException {
        ConfigServer configServer = new ConfigServer(dataFile);
        configServer.server.start();
        return configServer;
    }

    /** The address to give the app. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String key = param(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "key");
        Properties published = new Properties();
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            published.load(reader);
        }
        String text = key == null ? null : published.getProperty(key);
        byte[] body = text == null ? new byte[0]
                : Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(text == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String param(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }
}
