/*
 * Stand-in for the store's update endpoint, which can't be reached here. It listens on 127.0.0.1
 * and holds a table of news id to app version given at its start. A POST of the JSON
 * {"device_id": ..., "news_id": N} is answered 200 with {"appversion": "<version of N>"}, and 404
 * when it holds no version for N.
 *
 * Start: java -cp target/classes updateendpoint.UpdateEndpointStub PORT NEWS_ID=VERSION...
 */
package updateendpoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateEndpointStub {

    private static final Pattern NEWS_ID = Pattern.compile("\"news_id\"\\s*:\\s*\"?(\\d+)");

    private UpdateEndpointStub() {
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> versions = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            versions.put(pair[0], pair[1]);
        }
        HttpServer server = start(Integer.parseInt(args[0]), versions);
        System.out.println("Update endpoint: http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the endpoint on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(int port, Map<String, String> versions) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, versions));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Map<String, String> versions) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher newsId = NEWS_ID.matcher(body);
        String version = newsId.find() ? versions.get(newsId.group(1)) : null;
        if (!"POST".equals(exchange.getRequestMethod()) || version == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = ("{\"appversion\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(out);
        }
    }
}
