// Stand-in for the app's web service (GET /andr_app/<script>.php), which is not in this
// repository: a small HTTP server on this machine that keeps road marks, users and chat messages
// in memory and answers the scripts the app calls with JSON. Start it alone with
// `java webservice.WebService [port] [sponsor link]`; the tests and the launcher start it in
// their own process.
package webservice;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WebService {
    /** The port that the app's service_url setting names. */
    public static final int DEFAULT_PORT = 8087;
    public static final String DEFAULT_SPONSOR_LINK = "https://example.org/help-the-project";
    /** How the app writes times, and how the service writes them back. */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private static final class Mark {
        String lat;
        String lon;
        String type;
        Date time;
        String comment;
    }

    private static final class Message {
        double lat;
        double lon;
        String userId;
        String text;
        Date time;
    }

    private final HttpServer server;
    private final String sponsorLink;
    private final List<Mark> marks = new ArrayList<>();
    private final Map<String, String> users = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Gson gson = new Gson();

    private WebService(int port, String sponsorLink) throws IOException {
        this.sponsorLink = sponsorLink;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/andr_app/", this::handle);
        server.start();
    }

    public static WebService start(int port, String sponsorLink) throws IOException {
        return new WebService(port, sponsorLink);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, args.length > 1 ? args[1] : DEFAULT_SPONSOR_LINK);
        System.out.println("Web service on http://127.0.0.1:" + port + "/andr_app/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String script = exchange.getRequestURI().getPath().substring("/andr_app/".length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Object reply;
        switch (script) {
            case "getNewMark.php": reply = marksIn(query); break;
            case "addmark.php": reply = addMark(query); break;
            case "updateMark.php": reply = updateMark(query); break;
            case "login.php": reply = result(query.get("p") != null && query.get("p").equals(users.get(query.get("l")))); break;
            case "addUser.php": reply = addUser(query); break;
            case "getMessages.php": reply = messagesIn(query); break;
            case "addMessage.php": reply = addMessage(query); break;
            case "sponsorLink.php": reply = Collections.singletonMap("link", sponsorLink); break;
            default: reply = null;
        }
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Marks inside the box from lup (north-east corner) to ldown (south-west) of the asked types. */
    private List<Map<String, String>> marksIn(Map<String, String> query) {
        double[] ne = coord(query.get("lup"));
        double[] sw = coord(query.get("ldown"));
        List<String> types = Arrays.asList(String.valueOf(query.get("type")).split(","));
        List<Map<String, String>> found = new ArrayList<>();
        if (ne == null || sw == null) {
            return found;
        }
        long now = System.currentTimeMillis();
        for (Mark mark : marks) {
            double lat = Double.parseDouble(mark.lat);
            double lon = Double.parseDouble(mark.lon);
            if (types.contains(mark.type) && inside(lat, lon, ne, sw)) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put("lat", mark.lat);
                row.put("lon", mark.lon);
                row.put("m_type", mark.type);
                row.put("btw", String.valueOf((now - mark.time.getTime()) / 60000));
                row.put("comment", mark.comment);
                found.add(row);
            }
        }
        return found;
    }

    private Map<String, String> addMark(Map<String, String> query) {
        String[] coord = String.valueOf(query.get("coord")).split(",");
        Date time = time(query.get("time"));
        if (!Arrays.asList("1", "2", "3", "4", "5", "6").contains(query.get("type")) || coord(query.get("coord")) == null || time == null) {
            return result(false);
        }
        Mark mark = new Mark();
        mark.lat = coord[0].trim();
        mark.lon = coord[1].trim();
        mark.type = query.get("type");
        mark.time = time;
        mark.comment = query.get("com") == null ? "" : query.get("com");
        marks.add(mark);
        return result(true);
    }

    /** Renews the time of the marks at coord; coordinates are compared as numbers. */
    private Map<String, String> updateMark(Map<String, String> query) {
        double[] coord = coord(query.get("coord"));
        Date time = time(query.get("time"));
        boolean renewed = false;
        for (Mark mark : marks) {
            if (coord != null && time != null && Double.parseDouble(mark.lat) == coord[0] && Double.parseDouble(mark.lon) == coord[1]) {
                mark.time = time;
                renewed = true;
            }
        }
        return result(renewed);
    }

    private Map<String, String> addUser(Map<String, String> query) {
        String login = query.get("l");
        if (empty(login) || empty(query.get("p")) || empty(query.get("y")) || users.containsKey(login)) {
            return result(false);
        }
        users.put(login, query.get("p"));
        return result(true);
    }

    private List<Map<String, String>> messagesIn(Map<String, String> query) {
        double[] ne = coord(query.get("lup"));
        double[] sw = coord(query.get("ldown"));
        List<Map<String, String>> found = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        for (Message message : messages) {
            if (ne != null && sw != null && inside(message.lat, message.lon, ne, sw)) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put("user_id", message.userId);
                row.put("text", message.text);
                row.put("time", format.format(message.time));
                found.add(row);
            }
        }
        return found;
    }

    private Map<String, String> addMessage(Map<String, String> query) {
        double[] coord = coord(query.get("coord"));
        if (coord == null || empty(query.get("text"))) {
            return result(false);
        }
        Message message = new Message();
        message.lat = coord[0];
        message.lon = coord[1];
        message.userId = query.get("user_id");
        message.text = query.get("text");
        message.time = new Date();
        messages.add(message);
        return result(true);
    }

    private static Map<String, String> result(boolean ok) {
        return Collections.singletonMap("result", ok ? "ok" : "error");
    }

    /** Whether lat,lon lies in the box from ne (north-east corner) to sw (south-west). */
    private static boolean inside(double lat, double lon, double[] ne, double[] sw) {
        return lat >= sw[0] && lat <= ne[0] && lon >= sw[1] && lon <= ne[1];
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** "lat,lon" as two numbers, or null. */
    private static double[] coord(String text) {
        String[] parts = String.valueOf(text).split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date time(String text) {
        try {
            return text == null ? null : new SimpleDateFormat(TIME_FORMAT).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
