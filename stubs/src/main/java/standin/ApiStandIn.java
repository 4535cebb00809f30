// Stand-in for the Donut schematics web API (and its thumbnail CDN): an HTTPS server on 127.0.0.1:443 serving a folder.
// The folder holds catalog.json, a list of {slug, title, uploader, downloads, estimatedCost, description,
// fullDescription, file, thumbnail}, and the files it names. With --legacy it is the older site: /api/public/... answers 404.
// Its certificate comes from -Djavax.net.ssl.keyStore; host names reach it through -Djdk.net.hosts.file (see the README).
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

public final class ApiStandIn {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final int PAGE_SIZE = 10;
    private static final Pattern DETAIL = Pattern.compile("/api/public/minecraft/schematics/([^/]+)");
    private static final Pattern DOWNLOAD = Pattern.compile("/api/(?:public/minecraft/)?schematics/([^/]+)/download");

    private final Path folder;
    private final boolean legacy;

    private ApiStandIn(Path folder, boolean legacy) {
        this.folder = folder;
        this.legacy = legacy;
    }

    public static HttpsServer start(Path folder, boolean legacy) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", new ApiStandIn(folder, legacy)::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        boolean legacy = args[0].equals("--legacy");
        start(Path.of(args[args.length - 1]), legacy);
        System.out.println("Schematics API stand-in on https://127.0.0.1:443" + (legacy ? " (legacy)" : "") + ", serving " + args[args.length - 1]);
    }

    record Entry(String slug, String title, String uploader, int downloads, String estimatedCost,
                 String description, String fullDescription, String file, String thumbnail) {
    }

    record Summary(String slug, String title, String uploader, int downloads, String estimatedCost, String description,
                   String originalFilename, String thumbnailUrl, String downloadPath) {
    }

    record LegacySummary(String slug, String title, String uploaderName, int downloads, String estimatedCost,
                         String description, String thumbnail) {
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = respond(exchange);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
    }

    private int respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        List<Entry> found = catalog().stream()
                .filter(entry -> matches(entry, query.getOrDefault("q", "")))
                .sorted(Comparator.comparingInt(Entry::downloads).reversed())
                .toList();
        Matcher detail = DETAIL.matcher(path);
        Matcher download = DOWNLOAD.matcher(path);
        Path thumbnail = folder.resolve(path.replaceFirst("^/thumbnails/", ""));
        if (legacy && path.startsWith("/api/public/")) {
            return send(exchange, 404, null, null);
        } else if (path.equals("/api/public/minecraft/schematics")) {
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            String thumbnails = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/thumbnails/";
            List<Summary> shown = found.stream().skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE)
                    .map(entry -> new Summary(entry.slug, entry.title, entry.uploader, entry.downloads, entry.estimatedCost,
                            entry.description, entry.file, entry.thumbnail == null ? null : thumbnails + entry.thumbnail,
                            "/api/public/minecraft/schematics/" + entry.slug + "/download"))
                    .toList();
            int totalPages = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            return sendJson(exchange, Map.of("page", page, "totalPages", totalPages, "schematics", shown));
        } else if (path.equals("/api/search")) {
            return sendJson(exchange, Map.of("schematics", found.stream()
                    .map(entry -> new LegacySummary(entry.slug, entry.title, entry.uploader, entry.downloads, entry.estimatedCost,
                            "<p>" + entry.description.replace("\n", "</p><p>") + "</p>",
                            entry.thumbnail == null ? null : "/thumbnails/" + entry.thumbnail))
                    .toList()));
        } else if (download.matches()) {
            Entry entry = bySlug(found, download.group(1));
            Path file = entry == null ? null : folder.resolve(entry.file);
            return file == null || !Files.isRegularFile(file) ? send(exchange, 404, null, null)
                    : send(exchange, 200, "attachment; filename=\"" + entry.file + "\"", Files.readAllBytes(file));
        } else if (detail.matches()) {
            Entry entry = bySlug(found, detail.group(1));
            return entry == null ? send(exchange, 404, null, null)
                    : sendJson(exchange, Map.of("slug", entry.slug, "fullDescription", entry.fullDescription));
        } else if (path.startsWith("/thumbnails/") && Files.isRegularFile(thumbnail)) {
            return send(exchange, 200, null, Files.readAllBytes(thumbnail));
        }
        return send(exchange, 404, null, null);
    }

    private List<Entry> catalog() throws IOException {
        return GSON.fromJson(Files.readString(folder.resolve("catalog.json")), new TypeToken<List<Entry>>() { }.getType());
    }

    private static Entry bySlug(List<Entry> entries, String slug) {
        return entries.stream().filter(entry -> entry.slug.equals(slug)).findFirst().orElse(null);
    }

    private static boolean matches(Entry entry, String query) {
        String needle = query.toLowerCase();
        return (entry.title + "\n" + entry.uploader + "\n" + entry.description).toLowerCase().contains(needle);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    private static int sendJson(HttpExchange exchange, Object body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        return send(exchange, 200, null, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String disposition, byte[] body) throws IOException {
        if (disposition != null) {
            exchange.getResponseHeaders().set("Content-Disposition", disposition);
        }
        byte[] bytes = body == null ? new byte[0] : body;
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        return status;
    }
}
