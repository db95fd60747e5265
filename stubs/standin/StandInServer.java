// Stand-in for the speed-test servers (and, through addHandler, any other server the app reaches
// through a setting): a small HTTP server on 127.0.0.1 and a free port, started by tests and by
// the start command. On every path not claimed by addHandler it answers HEAD with 200 (latency),
// streams random bytes to a GET until the client stops reading (download), and reads and counts
// the body of a POST (upload).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class StandInServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final AtomicLong bytesSent = new AtomicLong();
    private final ConcurrentHashMap<String, AtomicLong> bytesReceived = new ConcurrentHashMap<String, AtomicLong>();

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // One thread per exchange, so parallel downloads and uploads run side by side.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stand-in-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleSpeed(exchange);
            }
        });
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Base URL, e.g. http://127.0.0.1:40123 (no trailing slash).
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Serves path (and everything below it) with handler instead of the speed-test answers.
     */
    public void addHandler(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public long getBytesSent() {
        return bytesSent.get();
    }

    /**
     * Bytes of POST bodies read on path.
     */
    public long getBytesReceived(String path) {
        AtomicLong count = bytesReceived.get(path);
        return count == null ? 0 : count.get();
    }

    private void handleSpeed(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        try {
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(200, -1);
            } else if ("GET".equals(method)) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, 0);
                byte[] chunk = new byte[64 * 1024];
                new Random().nextBytes(chunk);
                OutputStream out = exchange.getResponseBody();
                // Ends when the client closes the connection (the write fails) or the server stops.
                while (true) {
                    out.write(chunk);
                    bytesSent.addAndGet(chunk.length);
                }
            } else if ("POST".equals(method)) {
                bytesReceived.putIfAbsent(exchange.getRequestURI().getPath(), new AtomicLong());
                AtomicLong received = bytesReceived.get(exchange.getRequestURI().getPath());
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[64 * 1024];
                long count = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    count += read;
                    received.addAndGet(read);
                }
                byte[] body = ("received " + count + " bytes\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } catch (IOException e) {
            // The client went away: the normal end of a download.
        } finally {
            exchange.close();
        }
    }
}
