// Stands in for the shop's native-AR API server: session JSON per token and asset files from a data folder.
package shopapi;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NativeArApiServer {
    private static final String SESSIONS = "/api/native-ar/sessions/";

    public static HttpServer start(int port, File dataDir) throws IOException {
        Path root = dataDir.toPath().toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean session = path.startsWith(SESSIONS);
            Path base = session ? root.resolve("sessions") : root;
            Path file = base.resolve(session ? path.substring(SESSIONS.length()) + ".json" : path.substring(1)).normalize();
            // A path that leaves its folder is answered like a missing file.
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(base) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes(StandardCharsets.UTF_8);
            String type = !found ? "text/plain" : session ? "application/json" : Files.probeContentType(file);
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Native AR API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
