// Stand-in for the web app's server, which can't be had here: GET /v1/status answers
// {"status":"ok"} as JSON and any other path a plain page. It listens on 127.0.0.1 on the port
// given on its command line: java stubs/StatusServer.java 8080
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StatusServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/status", exchange -> send(exchange, "application/json", "{\"status\":\"ok\"}"));
        server.createContext("/", exchange -> send(exchange, "text/html", "<html><body><h1>Web app</h1></body></html>"));
        server.start();
        System.out.println("Serving on http://127.0.0.1:" + port + "/");
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
