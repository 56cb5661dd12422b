package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the SDK's servers (not the real ones): a small HTTP server on 127.0.0.1 behind every
 * address CoreWrapper.setServerMode builds, once the system property "selvedex.server" names it.
 * Each request is kept in {@link #requests} as "METHOD path body". A request whose path starts
 * with a prefix given to {@link #answer} gets that body; any other gets "{}", so events are
 * accepted and the remote config has no values; a deferred deeplink request with nothing registered
 * gets 404, as for a device with no deferred deeplink; a path ending in ".png" gets a small
 * solid blue image, for the in-app messages' images. Other answers have the status
 * {@link #status}: a run or test sets another to have the server refuse.
 */
public class StandInSdkServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    public volatile int status = 200;
    private final HttpServer server;

    public StandInSdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's address, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers requests under the path prefix with the body, e.g. a deferred deeplink or campaigns. */
    public void answer(String pathPrefix, String body) {
        answers.put(pathPrefix, body);
    }

    /** Waits up to ten seconds for a request whose record contains the text; null when none came. */
    public String await(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String request : requests) {
                if (request.contains(text)) return request;
            }
            Thread.sleep(100);
        }
        return null;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
        }
        requests.add(exchange.getRequestMethod() + " " + path + " " + body.toString("UTF-8"));
        String answer = null;
        for (Map.Entry<String, String> entry : answers.entrySet()) {
            if (path.startsWith(entry.getKey())) answer = entry.getValue();
        }
        int code = answer == null && path.startsWith("/api/v6/deferred-deeplink/") ? 404 : status;
        byte[] bytes = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.BLUE);
            graphics.fillRect(0, 0, 8, 8);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            bytes = png.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
