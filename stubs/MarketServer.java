/*
 * Stand-in for the market and event server (NetworkConstant.BASE_URL), not part of the app.
 * Run: java stubs/MarketServer.java PORT [DATA], then point the app at it with
 * setprop lorretra.host.base http://127.0.0.1:PORT/ and setprop lorretra.host.event http://127.0.0.1:PORT/.
 * Answers from DATA (default stubs/market.tsv): channel orders and apps; prints posted events.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketServer {
    // rows of DATA: kind (order or app), key (channel or package), from, id
    private static final List<String[]> rows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/market.tsv"))) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/new_market/", MarketServer::handle);
        server.start();
        System.out.println("market server on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/new_market/service.php")) {
            String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("event: " + event);
            reply(exchange, 200, "{}");
        } else if ("GetChannelOrder".equals(query.get("action"))) {
            StringBuilder order = new StringBuilder();
            for (String[] row : find("order", query.get("channel"))) {
                order.append(order.length() > 0 ? "," : "").append(entry(row));
            }
            reply(exchange, 200, "{\"order\":[" + order + "]}");
        } else if ("getappinfo".equals(query.get("action"))) {
            List<String[]> apps = find("app", query.get("packagename"));
            if (apps.isEmpty()) {
                reply(exchange, 404, "{\"error\":\"no such app\"}");
            } else {
                reply(exchange, 200, "{\"app\":" + entry(apps.get(0)) + "}");
            }
        } else {
            reply(exchange, 404, "{\"error\":\"unknown request\"}");
        }
    }

    private static List<String[]> find(String kind, String key) {
        List<String[]> found = new ArrayList<>();
        for (String[] row : rows) {
            if (row[0].equals(kind) && row[1].equals(key)) {
                found.add(row);
            }
        }
        return found;
    }

    private static String entry(String[] row) {
        return "{\"from\":\"" + row[2] + "\",\"id\":\"" + row[3] + "\"}";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
