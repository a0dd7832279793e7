package com.branovex.android.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A bounded HTTP server on 127.0.0.1 for one test; it records the requests it gets. */
final class TestServer implements AutoCloseable {
    interface Handler {
        /** @return status, headers and body to answer with */
        Answer answer(Received request) throws IOException;
    }

    static final class Received {
        final String method;
        final String uri;
        final Map<String, List<String>> headers;
        final byte[] body;

        Received(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            uri = ex.getRequestURI().toString();
            headers = ex.getRequestHeaders();
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    static final class Answer {
        final int status;
        final byte[] body;
        final String[] headers;

        Answer(int status, byte[] body, String... headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }
    }

    final List<Received> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TestServer(Handler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        server.createContext("/", ex -> {
            try {
                Received r = new Received(ex);
                requests.add(r);
                Answer a = handler.answer(r);
                for (int i = 0; i + 1 < a.headers.length; i += 2) {
                    ex.getResponseHeaders().add(a.headers[i], a.headers[i + 1]);
                }
                ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(a.body);
                }
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
