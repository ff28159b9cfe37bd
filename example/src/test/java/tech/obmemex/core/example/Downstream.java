/*
 * A small JDK HttpServer on the loopback address and a free port. It records the method and URI,
 * client port, headers and body of the newest request, and answers each one with 200 "pong". The
 * fields are volatile because the server thread writes them and the test thread reads them.
 */
package tech.obmemex.core.example;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A local HTTP server for the tests: keeps the last request it got and answers "pong"
 */
class Downstream {
    final HttpServer server;
    volatile String requestLine;
    volatile Headers headers;
    volatile String body;
    volatile int clientPort;

    Downstream() {
        try {
            // Port 0 lets the system choose a free port, and a backlog of 0 leaves the queue
            // length to the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            requestLine = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // The client port lets a test see whether two requests came over the same connection.
            clientPort = exchange.getRemoteAddress().getPort();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "pong".getBytes(StandardCharsets.UTF_8);
            // The length, 4 bytes for "pong", must be sent before the body is written.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // Builds the URL from the port actually bound, not the 0 that was requested.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
