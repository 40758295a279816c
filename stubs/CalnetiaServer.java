// A stand-in for the Calnetia web server, which can't be reached here. It serves the two endpoints the
// app calls over HTTP, computed from its own data files: autocomplete from stubs/pages.tsv (title, uri,
// date a line) and notifications from stubs/notifications.tsv (id, title, message a line).
// Start it from the project's root: java stubs/CalnetiaServer.java [port]; it prints its address.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class CalnetiaServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/solr_manager/tika_autocomplete/calnetia", exchange -> answer(exchange, autocomplete(term(exchange))));
        server.createContext("/api/notifications", exchange -> answer(exchange, notifications()));
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    // Suggestions (words of the titles that start with the term, with how many pages hold them),
    // then the pages whose title contains the term; at most 10 items
    static String autocomplete(String term) throws IOException {
        List<String[]> pages = read("pages.tsv");
        Map<String, Integer> counts = new TreeMap<>();
        for (String[] page : pages) {
            for (String word : new TreeSet<>(Arrays.asList(lower(page[0]).split("\\W+")))) {
                if (word.startsWith(term)) counts.merge(word, 1, Integer::sum);
            }
        }
        List<String> items = new ArrayList<>();
        counts.forEach((word, count) ->
                items.add("{\"label\":" + quote(word) + ",\"type\":\"suggestion\",\"count\":" + count + "}"));
        for (String[] page : pages) {
            if (lower(page[0]).contains(term)) {
                items.add("{\"label\":" + quote(page[0]) + ",\"uri\":" + quote(page[1])
                        + ",\"date\":" + quote(page[2]) + ",\"type\":\"result\"}");
            }
        }
        return "[" + String.join(",", items.subList(0, Math.min(10, items.size()))) + "]";
    }

    static String notifications() throws IOException {
        List<String> items = new ArrayList<>();
        for (String[] notification : read("notifications.tsv")) {
            items.add("{\"id\":" + Integer.parseInt(notification[0]) + ",\"title\":" + quote(notification[1])
                    + ",\"message\":" + quote(notification[2]) + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    static String term(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("term=")) {
                return lower(URLDecoder.decode(parameter.substring(5), StandardCharsets.UTF_8).trim());
            }
        }
        return "";
    }

    static List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs", name))) {
            if (!line.isBlank()) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
