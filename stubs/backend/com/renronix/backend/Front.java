// The backend's public port: passes each connection to the HttpServer, percent-encoding what the JVM's HttpURLConnection leaves raw in request lines.
package com.renronix.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app builds URLs with unencoded keywords and state or city names ("selected_state=Kuala
 * Lumpur"). A device's URL stack encodes the spaces; the JVM's HttpURLConnection sends them as
 * they are, and com.sun.net.httpserver then cuts the URL at the first space. This front reads
 * each request line, encodes such characters, and copies the rest of the request (headers and
 * Content-Length body) and the reply unchanged.
 */
final class Front {
    private final ServerSocket server;
    private final int target;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-front");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean closed;

    private Front(ServerSocket server, int target) {
        this.server = server;
        this.target = target;
    }

    static Front start(int port, int target) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        Front f = new Front(s, target);
        f.pool.execute(f::accept);
        return f;
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    private void accept() {
        while (!closed) {
            try {
                Socket client = server.accept();
                pool.execute(() -> relay(client));
            } catch (IOException e) {
                if (!closed) e.printStackTrace();
            }
        }
    }

    private void relay(Socket client) {
        try (Socket backend = new Socket(InetAddress.getLoopbackAddress(), target)) {
            pool.execute(() -> copy(backend, client));
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = backend.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) continue;
                write(out, fixRequestLine(line));
                long length = 0;
                boolean chunked = false;
                String header;
                while ((header = readLine(in)) != null && !header.isEmpty()) {
                    String h = header.toLowerCase(Locale.ROOT);
                    if (h.startsWith("content-length:")) length = Long.parseLong(h.substring(15).trim());
                    if (h.startsWith("transfer-encoding:") && h.contains("chunked")) chunked = true;
                    write(out, header);
                }
                write(out, "");
                if (chunked) {
                    copyAll(in, out);
                    break;
                }
                byte[] buf = new byte[8192];
                while (length > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    length -= n;
                }
                out.flush();
            }
            backend.shutdownOutput();
            // wait for the reply copy to finish before the backend socket closes
            synchronized (client) {
                while (!client.isClosed()) client.wait(100);
            }
        } catch (IOException | InterruptedException e) {
            closeQuietly(client);
        }
    }

    /** Copies the backend's replies to the client, then closes the client. */
    private static void copy(Socket backend, Socket client) {
        try {
            copyAll(backend.getInputStream(), client.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            synchronized (client) {
                closeQuietly(client);
                client.notifyAll();
            }
        }
    }

    private static void copyAll(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    /** "GET /a?b=Kuala Lumpur HTTP/1.1" to "GET /a?b=Kuala%20Lumpur HTTP/1.1". */
    static String fixRequestLine(String line) {
        int first = line.indexOf(' ');
        int last = line.lastIndexOf(" HTTP/");
        if (first < 0 || last <= first) return line;
        StringBuilder sb = new StringBuilder(line.substring(0, first + 1));
        for (char c : line.substring(first + 1, last).toCharArray()) {
            if (c <= ' ' || c > '~' || "\"<>\\^`{|}".indexOf(c) >= 0) sb.append(String.format("%%%02X", (int) c & 0xff));
            else sb.append(c);
        }
        return sb.append(line.substring(last)).toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
        }
        if (c < 0 && b.size() == 0) return null;
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
