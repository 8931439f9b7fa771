// Stand-in replacement for the app's location server, for runs and tests: serves locations from a JSON Lines file and drawn map tiles, on 127.0.0.1 only.
package locationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Each line of the data file is one location node, a JSON object whose first key is "id";
 * "latitude" and "longitude" are read from it and the line itself is served as the node.
 */
public class LocationServerStub {
    private static final Pattern TILE = Pattern.compile("/tile/(\\d{1,2})/(\\d{1,9})/(\\d{1,9})\\.png");

    private record Location(String id, double lat, double lon, String node) {}

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private final HttpServer server;
    private final List<Location> locations = new ArrayList<>();

    private LocationServerStub(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Path.of(dataFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty()) continue;
            locations.add(new Location(bareId(field(line, "id")),
                Double.parseDouble(field(line, "latitude")), Double.parseDouble(field(line, "longitude")), line));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/location", this::location);
        server.createContext("/tile/", this::tile);
        server.start();
    }

    public static LocationServerStub start(int port, String dataFile) throws IOException {
        return new LocationServerStub(port, dataFile);
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getUrl() { return "http://127.0.0.1:" + getPort(); }

    public void stop() { server.stop(0); }

    private static String field(String line, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(line);
        if (!m.find()) throw new IllegalArgumentException("no \"" + key + "\" in " + line);
        return m.group(1);
    }

    private static String bareId(String id) { return id.startsWith("gn:") ? id.substring(3) : id; }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private void location(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Location found = null;
        if (q.containsKey("id")) {
            String id = bareId(q.get("id"));
            for (Location l : locations) if (l.id.equals(id)) found = l;
            if (found == null) { send(ex, 404, "text/plain", bytes("unknown location id " + id)); return; }
        } else if (q.containsKey("lat") && q.containsKey("lon")) {
            double lat, lon;
            try {
                lat = Double.parseDouble(q.get("lat"));
                lon = Double.parseDouble(q.get("lon"));
            } catch (NumberFormatException e) {
                send(ex, 400, "text/plain", bytes("bad lat or lon")); return;
            }
            double best = Double.MAX_VALUE;
            for (Location l : locations) {
                double d = distance(lat, lon, l.lat, l.lon);
                if (d < best) { best = d; found = l; }
            }
            if (found == null) { send(ex, 404, "text/plain", bytes("no locations")); return; }
        } else {
            send(ex, 400, "text/plain", bytes("id or lat and lon required")); return;
        }
        send(ex, 200, "application/json", bytes("{\"l\": " + found.node + "}"));
    }

    /** Great-circle distance in radians (haversine). */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private void tile(HttpExchange ex) throws IOException {
        Matcher m = TILE.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) { send(ex, 400, "text/plain", bytes("expected /tile/z/x/y.png")); return; }
        int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(((x * 7 + y * 13 + z * 29) % 36) / 36f, 0.35f + (z % 4) * 0.15f, 0.9f));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String data = args.length > 1 ? args[1] : "stubs/location-server/locations.jsonl";
        System.out.println("location server on " + start(port, data).getUrl());
    }
}
