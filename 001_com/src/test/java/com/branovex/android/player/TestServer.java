/*
 * Answers tests' HTTP requests with scripted replies. A daemon thread accepts one connection at a
 * time. serve parses the request line, the headers and any Content-Length body into a Received and
 * adds it to requests. It then writes the handler's Answer, framed with its own Content-Length and
 * Connection: close. Tests pass a lambda Handler, build client URLs with url(path), inspect
 * requests afterwards and close the server, which ends the accept loop.
 */
package com.branovex.android.player;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP/1.1 server on 127.0.0.1 for one test, one connection at a time; it records the
 * requests it gets and sends header names exactly as the test gives them.
 */
final class TestServer implements AutoCloseable {
    /**
     * Runs on the server thread once per request, after the request has been added to requests.
     */
    interface Handler {
        Answer answer(Received request) throws IOException;
    }

    static final class Received {
        final String method;
        final String uri;
        /** Header names in lower case. */
        final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Stays empty unless the request carries a Content-Length header.
         */
        byte[] body = new byte[0];

        Received(String method, String uri) {
            this.method = method;
            this.uri = uri;
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }
    }

    static final class Answer {
        final int status;
        final byte[] body;
        /**
         * Read as alternating name and value pairs and written in the given order; a trailing name
         * without a value is skipped by the header loop.
         */
        final String[] headers;

        Answer(int status, byte[] body, String... headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        Answer(int status, String body, String... headers) {
            this(status, body.getBytes(StandardCharsets.UTF_8), headers);
        }
    }

    /**
     * Copy-on-write, because the server thread appends while test threads read the list.
     */
    final List<Received> requests = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;
    private final Thread thread;

    TestServer(Handler handler) throws IOException {
        // Port 0 lets the system pick a free port; the backlog is 8 and the socket listens on
        // loopback only.
        serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept()) {
                    // A 10 s read timeout keeps a silent client from holding the single loop; the
                    // timeout ends up in the IOException catch.
                    socket.setSoTimeout(10000);
                    serve(socket, handler);
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        }, "test-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket, Handler handler) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        // A request line such as GET /vod.mpd HTTP/1.1 gives method GET and URI /vod.mpd.
        String[] requestLine = readLine(in).split(" ");
        Received r = new Received(requestLine[0], requestLine[1]);
        String line;
        // Headers end at the first empty line; each is split at its first colon, so a value that
        // has colons keeps them.
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            r.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
        String length = r.header("Content-Length");
        if (length != null) {
            // readNBytes blocks until that many bytes arrive or the stream ends.
            r.body = in.readNBytes(Integer.parseInt(length));
        }
        requests.add(r);
        Answer a = handler.answer(r);
        // The reason phrase is always Status, whatever the code.
        StringBuilder head = new StringBuilder("HTTP/1.1 " + a.status + " Status\r\n");
        for (int i = 0; i + 1 < a.headers.length; i += 2) {
            head.append(a.headers[i]).append(": ").append(a.headers[i + 1]).append("\r\n");
        }
        // Content-Length is always taken from the body, and Connection: close matches the socket
        // closing after this one answer.
        head.append("Content-Length: ").append(a.body.length).append("\r\nConnection: close\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(a.body);
        out.flush();
    }

    /**
     * Reads bytes up to a newline and drops carriage returns, so both CRLF and bare LF endings
     * work; at the end of the stream it returns what it has, possibly empty.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    String url(String path) {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + path;
    }

    @Override
    public void close() throws IOException {
        // Closing makes a blocked accept throw; the loop then sees isClosed and exits.
        serverSocket.close();
    }
}
