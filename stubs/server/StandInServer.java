/*
 * Stand-in for the three servers that the app talks to and that can't be had here: the alert
 * server (api.weather-host.example, HTTPS), the radar image server (images.radar-service.example)
 * and the precipitation forecast server (api.radar-service.example). It does their work for real:
 * it keeps each user's alerts (get, update = create when the id is 0, delete) behind the daily auth
 * code, and draws radar images and computes forecasts from one moving rain field, so that both
 * agree. A hosts file points the three names at 127.0.0.1, where this listens on ports 80 and 443.
 *
 * Run with the JDK's source launcher: java StandInServer.java <keystore.p12> <password>.
 * It stops by itself when the process that started it (the build) ends.
 */

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** The key that the app signs its auth code with (Util.getAuthCode). */
    private static final String AUTH_KEY = "AUTH_KEY_PLACEHOLDER";
    private static final DateTimeFormatter UTC_MINUTES = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC);
    private static final String[] ALERT_FIELDS = {"latitude", "longitude", "location", "skipovernight", "alertduration",
            "alertsendtype", "alerttime", "alerttype", "country", "active", "playsound", "followme", "language"};

    /** The alerts of each user id, each alert its fields by query name. */
    private static final Map<String, List<Map<String, Object>>> ALERTS = new HashMap<>();
    private static int lastAlertId;

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[1].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        listen(new ServerSocket(80, 50, loopback));
        listen(tls.getServerSocketFactory().createServerSocket(443, 50, loopback));

        ProcessHandle parent = ProcessHandle.current().parent().orElseThrow();
        while (parent.isAlive()) {
            Thread.sleep(1000);
        }
        System.exit(0);
    }

    private static void listen(ServerSocket serverSocket) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Answers one GET request and closes the connection. */
    private static void serve(Socket socket) {
        try (socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            while (requestLine != null && !reader.readLine().isEmpty()) {
                // headers are not needed
            }
            Response response = requestLine == null ? null : answer(requestLine.split(" ")[1]);
            if (response != null) {
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Error")
                        + "\r\nContent-Type: " + response.contentType + "\r\nContent-Length: " + response.body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(response.body);
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    record Response(int status, String contentType, byte[] body) {
        static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    static Response answer(String target) {
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        Map<String, String> query = new HashMap<>();
        if (question >= 0) {
            for (String pair : target.substring(question + 1).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        try {
            switch (path) {
                case "/alert/2.0/get/", "/alert/2.0/update/", "/alert/2.0/delete/" -> {
                    String userId = query.getOrDefault("userid", "");
                    if (userId.isEmpty() || !authCode(userId).equals(query.get("authcode"))) {
                        return Response.json(403, "{\"error\":\"wrong auth code\"}");
                    }
                    synchronized (ALERTS) {
                        List<Map<String, Object>> alerts = ALERTS.computeIfAbsent(userId, id -> new ArrayList<>());
                        return path.contains("get") ? Response.json(200, "{\"alerts\":" + toJson(alerts) + "}")
                                : path.contains("update") ? update(alerts, query) : delete(alerts, Integer.parseInt(query.get("id")));
                    }
                }
                case "/image" -> {
                    return image(query);
                }
                case "/precipitation/getforecastbylatlon/" -> {
                    return forecast(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")),
                            Double.parseDouble(query.getOrDefault("radius", "1")));
                }
                default -> {
                    return Response.json(404, "{\"error\":\"not found\"}");
                }
            }
        } catch (RuntimeException e) {
            return Response.json(400, "{\"error\":\"bad request\"}");
        }
    }

    /** Base64 of HMAC-SHA256(key, user id + two-digit UTC day), with the line break that Android's Base64 ends it with. */
    static String authCode(String userId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(AUTH_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String day = String.format("%02d", ZonedDateTime.now(ZoneOffset.UTC).getDayOfMonth());
            return Base64.getEncoder().encodeToString(mac.doFinal((userId + day).getBytes(StandardCharsets.UTF_8))) + "\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the alert of the query: a new one with the next id when its id is 0, else in place of the user's alert with that id. */
    private static Response update(List<Map<String, Object>> alerts, Map<String, String> query) {
        Map<String, Object> alert = new LinkedHashMap<>();
        int id = Integer.parseInt(query.get("id"));
        alert.put("id", id == 0 ? ++lastAlertId : id);
        for (String field : ALERT_FIELDS) {
            String value = query.get(field);
            if (value == null) {
                throw new IllegalArgumentException(field);
            }
            alert.put(field, switch (field) {
                case "latitude", "longitude" -> Double.parseDouble(value);
                case "location", "country", "language" -> value;
                case "skipovernight", "active" -> parseBoolean(value);
                default -> Integer.parseInt(value);
            });
        }
        if (id == 0) {
            alerts.add(alert);
        } else {
            int index = indexOf(alerts, id);
            if (index < 0) {
                return Response.json(404, "{\"error\":\"no alert " + id + "\"}");
            }
            alerts.set(index, alert);
        }
        return Response.json(200, "{\"alert\":" + toJson(alert) + "}");
    }

    private static Response delete(List<Map<String, Object>> alerts, int id) {
        int index = indexOf(alerts, id);
        if (index < 0) {
            return Response.json(404, "{\"error\":\"no alert " + id + "\"}");
        }
        alerts.remove(index);
        return Response.json(200, "{\"deleted\":" + id + "}");
    }

    private static int indexOf(List<Map<String, Object>> alerts, int id) {
        for (int i = 0; i < alerts.size(); i++) {
            if (alerts.get(i).get("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean parseBoolean(String value) {
        if (!value.equals("true") && !value.equals("false")) {
            throw new IllegalArgumentException(value);
        }
        return Boolean.parseBoolean(value);
    }

    private static String toJson(Object value) {
        if (value instanceof Map<?, ?> map) {
            List<String> members = new ArrayList<>();
            map.forEach((key, member) -> members.add(toJson(key) + ":" + toJson(member)));
            return "{" + String.join(",", members) + "}";
        }
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            list.forEach(item -> items.add(toJson(item)));
            return "[" + String.join(",", items) + "]";
        }
        if (value instanceof String text) {
            StringBuilder quoted = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return quoted.append('"').toString();
        }
        return String.valueOf(value);
    }

    /* ------------------------------------------------------------------
     * The rain field: rain cells drifting east over Europe, in mm/h.
     * ------------------------------------------------------------------ */

    private static final double LAT_MIN = 32.625, LAT_MAX = 72, LON_MIN = -19.625, LON_MAX = 51.25;
    /**
     * The rain comes only from these cells, placed by a Random with a fixed seed. A given time
     * therefore always gives the same radar images and forecasts on every run, whereas the real
     * radar and forecast servers report measured and predicted weather.
     */
    private static final double[][] CELLS = new double[45][];

    static {
        Random random = new Random(20141101);
        for (int i = 0; i < CELLS.length; i++) {
            // latitude, longitude at time 0, radius in degrees, peak mm/h, speed east in degrees per hour
            CELLS[i] = new double[]{LAT_MIN + 8 + random.nextDouble() * (LAT_MAX - LAT_MIN - 16),
                    LON_MIN + random.nextDouble() * (LON_MAX - LON_MIN), 0.3 + random.nextDouble() * 0.9,
                    0.5 + random.nextDouble() * 9, 0.3 + random.nextDouble() * 0.6};
        }
    }

    /** Where each cell's centre is at a time: latitude, longitude. */
    static double[][] centres(long epochMillis) {
        double hours = epochMillis / 3_600_000.0;
        double[][] centres = new double[CELLS.length][];
        for (int i = 0; i < CELLS.length; i++) {
            double[] cell = CELLS[i];
            double drift = Math.floorMod((long) ((cell[1] - LON_MIN + cell[4] * hours) * 1e6), (long) ((LON_MAX - LON_MIN) * 1e6)) / 1e6;
            centres[i] = new double[]{cell[0] + Math.sin(hours / 5 + cell[1]), LON_MIN + drift};
        }
        return centres;
    }

    /** The rain at a place, with the cells at the given centres; below 0.1 mm/h it is dry. */
    static double rain(double lat, double lon, double[][] centres) {
        double sum = 0;
        double cosLat = Math.cos(Math.toRadians(lat));
        for (int i = 0; i < CELLS.length; i++) {
            double dx = (lon - centres[i][1]) * cosLat;
            double dy = lat - centres[i][0];
            double distance2 = (dx * dx + dy * dy) / (CELLS[i][2] * CELLS[i][2]);
            if (distance2 < 16) {
                sum += CELLS[i][3] * Math.exp(-distance2 / 2);
            }
        }
        return sum < 0.1 ? 0 : sum;
    }

    /** Radar colours: light to dark blue, then yellow, orange and red; grey for dry. */
    static int color(double mmPerHour) {
        return mmPerHour <= 0 ? 0xDDDDDD : mmPerHour < 1 ? 0x9BE1FF : mmPerHour < 2 ? 0x3C9BFF : mmPerHour < 5 ? 0x0A3CC8
                : mmPerHour < 10 ? 0xFFD200 : mmPerHour < 20 ? 0xFF8200 : 0xDC0000;
    }

    /** The radar image of the bounds at a time, in the map's Mercator projection; 404 for a time that has no image yet. */
    private static Response image(Map<String, String> query) {
        if (!"radareuropa".equals(query.get("type"))) {
            return Response.json(404, "{\"error\":\"unknown radar\"}");
        }
        Instant time = ZonedDateTime.parse(query.get("time"), UTC_MINUTES).toInstant();
        if (time.isAfter(Instant.now())) {
            return Response.json(404, "{\"error\":\"no image yet\"}");
        }
        int width = Integer.parseInt(query.get("w")), height = Integer.parseInt(query.get("h"));
        String[] sw = query.get("sw").split("\\|"), ne = query.get("ne").split("\\|");
        double south = mercator(Double.parseDouble(sw[0])), north = mercator(Double.parseDouble(ne[0]));
        double west = Double.parseDouble(sw[1]), east = Double.parseDouble(ne[1]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        double[][] centres = centres(time.toEpochMilli());
        for (int y = 0; y < height; y++) {
            double lat = Math.toDegrees(Math.atan(Math.sinh(north - (y + 0.5) / height * (north - south))));
            for (int x = 0; x < width; x++) {
                double mm = rain(lat, west + (x + 0.5) / width * (east - west), centres);
                image.setRGB(x, y, mm > 0 ? 0xC8000000 | color(mm) : 0);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Response(200, "image/png", png.toByteArray());
    }

    private static double mercator(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    /** Every 5 minutes over the next two hours: the average and the highest rain within the radius (km) of the place. */
    private static Response forecast(double lat, double lon, double radiusKm) {
        double dLat = radiusKm / 111.2, dLon = dLat / Math.cos(Math.toRadians(lat));
        double[][] points = {{0, 0}, {dLat, 0}, {-dLat, 0}, {0, dLon}, {0, -dLon}};
        Instant start = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        start = start.minus(start.atZone(ZoneOffset.UTC).getMinute() % 5, ChronoUnit.MINUTES);
        List<Map<String, Object>> items = new ArrayList<>();
        for (int minutes = 0; minutes <= 120; minutes += 5) {
            Instant time = start.plus(minutes, ChronoUnit.MINUTES);
            double sum = 0, max = 0;
            double[][] centres = centres(time.toEpochMilli());
            for (double[] point : points) {
                double mm = rain(lat + point[0], lon + point[1], centres);
                sum += mm;
                max = Math.max(max, mm);
            }
            int rgb = color(max);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("UtcDateString", UTC_MINUTES.format(time));
            item.put("AverageValue", Math.round(sum / points.length * 100) / 100.0);
            item.put("MaxValue", Math.round(max * 100) / 100.0);
            item.put("MaxColor", Map.of("R", rgb >> 16, "G", (rgb >> 8) & 0xFF, "B", rgb & 0xFF));
            items.add(item);
        }
        return Response.json(200, "{\"ForecastResult\":" + toJson(items) + "}");
    }
}
