// Stand-in for the app's three servers, which can't be had here: the stations server
// (https://server.example/mainsquare), the push server (https://push.example/mainsquare) and the
// events server (https://api.events.example/fulltank/submitEventEnc). One small HTTPS server on
// 127.0.0.1:443 answers all three by the Host header, from the data in backend-data.json beside
// this file: it searches, filters and sorts the stations, applies price updates, logs users in,
// keeps ratings, push subscribers and event sessions, and draws the PNG images it is asked for.
// The JVM reaches it through -Djdk.net.hosts.file and trusts its certificate through
// -Djavax.net.ssl.trustStore (see pom.xml); its key comes from -Dstub.keystore.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackEnd {

    /** Server price keys by FUELTYPE, the fuel name the app sends (with its service suffix). */
    private static final Map<String, String> PRICE_KEYS = Map.of("95", "PETROL95I", "951", "PETROL95FS",
            "952", "PETROL95CASH", "100", "DIESELI", "1001", "DIESELFS", "1002", "DIESELCASH", "98", "PETROL98I",
            "200", "GASI");
    /** Row of a PRICE_LIST (mode 1) by the base fuel name. */
    private static final List<String> LIST_FUELS = Arrays.asList("95", "100", "98", "200");
    /** Update keys the app sends in mode 0, with the stored price key each one sets. */
    private static final Map<String, String> UPDATE_KEYS = Map.of("PETROL95", "PETROL95I", "PETROL95FS",
            "PETROL95FS", "PETROL95CASH", "PETROL95CASH", "DIESEL", "DIESELI", "DIESELFS", "DIESELFS", "DIESELCASH",
            "DIESELCASH", "PETROL98", "PETROL98I", "GAS", "GASI");
    private static final String BASE = "https://server.example/static";

    private static BackEnd running;

    private final HttpsServer server;
    private final JSONObject general;
    /** Each ad track's share by network, as the config plist serves them. */
    public final Map<String, Map<String, String>> ads = new LinkedHashMap<String, Map<String, String>>();
    private final JSONArray companies;
    private final JSONArray users;
    private final List<JSONObject> stations = new ArrayList<JSONObject>();
    private final AtomicInteger nextUid = new AtomicInteger(5000);
    private final AtomicInteger nextSubscriber = new AtomicInteger(1);

    /** What the app has sent, for the tests to read. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final Map<String, String> subscribers = new HashMap<String, String>();
    public final List<Map<String, String>> ratings = new CopyOnWriteArrayList<Map<String, String>>();
    /** The "data" of each accepted events submission, as JSON text. */
    public final List<String> sessions = new CopyOnWriteArrayList<String>();
    public final Map<String, String> facebookLinks = new HashMap<String, String>();
    /** While set, the stations server is down for maintenance and answers 503. */
    public volatile boolean down;

    /** Starts the stand-in once per JVM and returns it. */
    public static synchronized BackEnd start() throws Exception {
        if (running == null)
            running = new BackEnd(System.getProperty("standin.data", "stubs/server/backend-data.json"));
        return running;
    }

    private BackEnd(String dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        general = data.getJSONObject("general");
        JSONObject adData = data.getJSONObject("ads");
        for (Iterator<String> tracks = adData.keys(); tracks.hasNext();) {
            String track = tracks.next();
            Map<String, String> shares = new LinkedHashMap<String, String>();
            for (Iterator<String> networks = adData.getJSONObject(track).keys(); networks.hasNext();) {
                String network = networks.next();
                shares.put(network, adData.getJSONObject(track).getString(network));
            }
            ads.put(track, shares);
        }
        companies = data.getJSONArray("companies");
        users = data.getJSONArray("users");
        JSONArray list = data.getJSONArray("stations");
        for (int i = 0; i < list.length(); i++)
            stations.add(list.getJSONObject(i));

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        // The JDK's own provider: the app's host may have put another one first.
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Builds the JDK's TLS tables now, before a host such as Robolectric puts its own security
        // provider first, whose EC parameters the JDK's tables can't be built from.
        ssl.createSSLEngine();

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            requests.add(host + exchange.getRequestURI());
            if (path.endsWith(".png")) {
                reply(exchange, 200, "image/png", png(path));
            } else if (host.equals("server.example") && path.equals("/static/config/config463.plist")) {
                reply(exchange, 200, "text/xml", plist().getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("server.example") && down) {
                text(exchange, 503, "down for maintenance");
            } else if (host.equals("server.example") && path.equals("/mainsquare")) {
                text(exchange, 200, stationsServer(query, new String(body, StandardCharsets.UTF_8)));
            } else if (host.equals("push.example") && path.equals("/mainsquare")) {
                query.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                text(exchange, 200, pushServer(query));
            } else if (host.equals("api.events.example") && path.equals("/fulltank/submitEventEnc")) {
                String answer = eventsServer(new String(body, StandardCharsets.UTF_8));
                text(exchange, answer.startsWith("{\"status\":\"ok\"") ? 200 : 400, answer);
            } else {
                text(exchange, 404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            text(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // ---- https://server.example/mainsquare

    private String stationsServer(Map<String, String> q, String body) throws Exception {
        String action = q.getOrDefault("ACTION", "");
        String type = q.getOrDefault("DATATYPE", "");
        switch (action + " " + type) {
            case "READ 3":
                return new JSONArray().put(general).toString();
            case "READ 7":
                return companies.toString();
            case "READ 1":
                return findStations(q).toString();
            case "UPDATE 1":
                return updatePrices(q, body);
            case "CREATE 5":
                return uid(String.valueOf(nextUid.incrementAndGet()));
            case "READ 5":
                return login(q.get("USER"), q.get("PWD"));
            case "UPDATE 5":
                synchronized (facebookLinks) {
                    facebookLinks.put(q.get("OTHER_USER_ID"), q.get("UID"));
                }
                return uid(q.get("UID"));
            case "READ 6":
                ratings.add(q);
                return "[{\"STATUS\":\"0\"}]";
            default:
                return "ok";
        }
    }

    private static String uid(String uid) {
        return "[{\"UID\":\"" + uid + "\"}]";
    }

    /** PWD is the SHA-1 hex of the password, as the app encodes it. */
    private String login(String user, String encodedPassword) throws Exception {
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("email").equalsIgnoreCase(user) && sha1Hex(u.getString("password")).equals(encodedPassword))
                return uid(u.getString("uid"));
        }
        return "[{\"ERROR\":\"WRONG_USER_OR_PASSWORD\"}]";
    }

    private synchronized JSONArray findStations(Map<String, String> q) throws JSONException {
        String address = q.get("ADDRESS");
        boolean byPoint = address == null || address.isEmpty();
        double lat = parse(q.get("LATITUDE")), lon = parse(q.get("LONGITUDE")), radius = parse(q.get("RADIUS"));
        List<String> companyIds = split(q.get("COMPANIES"));
        List<String> services = split(q.get("ATTRIBUTES"));
        List<String> favorites = q.containsKey("FAVORITES") ? split(q.get("FAVORITES")) : null;
        String fuel = q.getOrDefault("FUELTYPE", "95");
        int limit = q.containsKey("NOFSTATIONS") ? (int) parse(q.get("NOFSTATIONS")) : Integer.MAX_VALUE;

        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject s : stations) {
            JSONObject loc = s.getJSONObject("LOCATION");
            double km = distanceKm(lat, lon, loc.getDouble("latitude"), loc.getDouble("longitude"));
            if (byPoint && km > radius)
                continue;
            if (!byPoint && !(contains(s, "ADDRESS", address) || contains(s, "NAME", address)))
                continue;
            if (!companyIds.isEmpty() && !companyIds.contains(s.getString("COMPANYID")))
                continue;
            if (favorites != null && !favorites.contains(s.getString("m_id")))
                continue;
            boolean hasAll = true;
            for (String service : services)
                hasAll &= "1".equals(s.optString(service));
            if (!hasAll)
                continue;
            JSONObject out = new JSONObject(s.toString());
            out.put("DISTANCE", byPoint ? String.format(Locale.US, "%.2f", km) : "0");
            // Roads are taken as 1.3 times the straight line.
            out.put("DRIVING_DISTANCE", byPoint ? String.format(Locale.US, "%.1f km", km * 1.3) : "n/a");
            out.put("IMAGE_URL", BASE + "/streetview/" + s.getString("m_id") + ".png");
            out.put("ICON_URL", BASE + "/companyIcons/FT4smallIconCompany" + s.getString("COMPANYID") + ".png");
            found.add(out);
        }
        Comparator<JSONObject> order = "TRUE".equals(q.get("SORTBYDIST"))
                ? Comparator.comparingDouble(s -> parse(s.optString("DISTANCE")))
                : Comparator.comparingDouble(s -> price(s, fuel));
        // Promoted stations lead the list, as the app's section headers expect.
        found.sort(Comparator.<JSONObject, Boolean>comparing(s -> s.optString("PROMOTION_HEADER").isEmpty()).thenComparing(order));
        JSONArray result = new JSONArray();
        for (int i = 0; i < found.size() && i < limit; i++)
            result.put(found.get(i));
        return result;
    }

    /** The station's price for the fuel, missing prices last. */
    private static double price(JSONObject s, String fuel) {
        String text;
        JSONArray list = s.optJSONArray("PRICE_LIST");
        if (list != null) {
            int row = LIST_FUELS.indexOf(fuel.startsWith("95") ? "95" : fuel.startsWith("100") ? "100" : fuel);
            text = (row >= 0 && row < list.length()) ? list.optJSONObject(row).optString("priceValue") : "";
        } else {
            text = s.optString(PRICE_KEYS.getOrDefault(fuel, "PETROL95I"));
        }
        double value = parse(text);
        return value > 0 ? value : Double.MAX_VALUE;
    }

    private synchronized String updatePrices(Map<String, String> q, String body) throws JSONException {
        JSONObject station = null;
        for (JSONObject s : stations)
            if (s.getString("m_id").equals(q.get("KEY")))
                station = s;
        if (station == null)
            return "[{\"STATUS\":\"9\"}]";
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        if (station.has("PRICE_LIST")) {
            JSONArray sent = new JSONArray(body);
            JSONArray list = station.getJSONArray("PRICE_LIST");
            for (int i = 0; i < sent.length(); i++) {
                JSONObject fuel = sent.getJSONObject(i);
                for (int j = 0; j < list.length(); j++) {
                    if (list.getJSONObject(j).getString("fuelType").equals(fuel.getString("fuelType"))) {
                        list.getJSONObject(j).put("priceValue", fuel.getString("priceValue").equals("-1") ? "" : fuel.getString("priceValue"));
                        list.getJSONObject(j).put("lastUpdated", now);
                    }
                }
            }
        } else {
            for (Map.Entry<String, String> key : UPDATE_KEYS.entrySet()) {
                String value = q.get(key.getKey());
                if (value != null)
                    station.put(key.getValue(), value);
            }
        }
        station.put("UPDATE", now);
        return "[{\"STATUS\":\"0\"}]";
    }

    private String plist() {
        StringBuilder p = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
        for (String section : new String[] { "Stations", "Companies" }) {
            p.append("<key>").append(section).append("</key>\n<dict>\n");
            for (String[] kind : new String[][] { { "smallIcons", "companyIcons/FT4smallIconCompany" },
                    { "bigIcons", "companyIcons/FT4bigIconCompany" }, { "mapIcons", "mapIcons/FT4mapIconCompany" } }) {
                p.append("<key>").append(kind[0]).append("</key>\n<dict>\n");
                for (int i = 0; i < companies.length(); i++) {
                    String id = companies.optJSONObject(i).optString("COMPANYID");
                    p.append("<key>").append(id).append("</key>\n<string>").append(kind[1]).append(id).append("</string>\n");
                }
                p.append("</dict>\n");
            }
            p.append("</dict>\n");
        }
        for (String track : new String[] { "AddsTrack", "MainAd" }) {
            p.append("<key>").append(track).append("</key>\n<array>\n");
            for (Map.Entry<String, String> share : ads.get(track).entrySet()) {
                String network = share.getKey();
                p.append("<dict>\n<key>network</key>\n<string>").append(network).append("</string>\n")
                        .append("<key>percent</key>\n<string>").append(share.getValue()).append("</string>\n");
                if (track.equals("MainAd") && network.equals("Fulltank"))
                    p.append("<key>url</key>\n<string>").append(BASE).append("/ads/</string>\n");
                p.append("</dict>\n");
            }
            p.append("</array>\n");
        }
        return p.append("</dict>\n</plist>\n").toString();
    }

    // ---- https://push.example/mainsquare

    private String pushServer(Map<String, String> q) {
        String action = q.getOrDefault("ACTION", "") + " " + q.getOrDefault("DATATYPE", "");
        synchronized (subscribers) {
            if (action.equals("CREATE 8") && q.get("TOKEN") != null && !q.get("TOKEN").isEmpty()) {
                String id = "sub" + nextSubscriber.getAndIncrement();
                subscribers.put(id, q.get("PROTO") + ":" + q.get("TOKEN") + ":" + q.get("LANG"));
                return "[{\"subscriberId\":\"" + id + "\"}]";
            }
            if (action.equals("DELETE 8") && subscribers.remove(q.get("SUBSCRIBERID")) != null)
                return "[{\"STATUS\":\"0\"}]";
        }
        return "[{\"STATUS\":\"1\"}]";
    }

    // ---- https://api.events.example/fulltank/submitEventEnc

    /** The hash must be the SHA-1 hex of the "data" object exactly as the app wrote it. */
    private String eventsServer(String body) throws Exception {
        int hashAt = body.lastIndexOf(",\"hash\":\"");
        if (!body.startsWith("{\"data\":") || hashAt < 0)
            return "{\"status\":\"error\",\"reason\":\"no data or hash\"}";
        String data = body.substring("{\"data\":".length(), hashAt);
        String hash = new JSONObject(body).getString("hash");
        if (!sha1Hex(data).equals(hash))
            return "{\"status\":\"error\",\"reason\":\"hash mismatch\"}";
        sessions.add(data);
        return "{\"status\":\"ok\"}";
    }

    // ---- helpers

    /** A solid image whose colour follows the path, so that different images differ. */
    private static byte[] png(String path) throws IOException {
        int size = path.contains("mainAd_") ? 200 : 48;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(path.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static boolean contains(JSONObject s, String key, String text) {
        return s.optString(key).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
    }

    private static double parse(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static List<String> split(String text) {
        return (text == null || text.isEmpty()) ? new ArrayList<String>() : Arrays.asList(text.split("-"));
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<String, String>();
        if (text == null || text.isEmpty())
            return form;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    public static String sha1Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void text(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
