// Stand-in for the attendance API server, for the start example and the tests only (no part of
// the app). It serves /api/v1 on 127.0.0.1 from the data in api-server.json beside it, or from data
// a test hands it (read at each request, so a test may change it), and computes each answer from
// that data and from what it was sent.
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    static final String DATA_FILE = "stubs/api/unnamed/api-server.json";

    public final JSONObject data;
    private final HttpServer server;
    private boolean checkedOut;
    private boolean exitPending; // an exit awaits automatic check-out

    public ApiServer(JSONObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public static JSONObject readData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    }

    /** The apiBase the app is given. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!("Bearer " + data.getString("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = "{\"error\":\"unauthenticated\"}";
            } else if (route.equals("GET /api/v1/me/app-config")) {
                answer = appConfig().toString();
            } else if (route.equals("POST /api/v1/me/attendance/exit-detected")) {
                answer = exitDetected(new JSONObject(sent)).toString();
            } else if (route.equals("POST /api/v1/me/attendance/returned")) {
                answer = returned().toString();
            } else {
                status = 404;
                answer = "{\"error\":\"not found\"}";
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The branches, and the daily shift for today and the next six days in the company's zone.
    private JSONObject appConfig() throws JSONException {
        ZoneId zone = ZoneId.of(data.getString("timezone"));
        LocalDate today = LocalDate.now(zone);
        LocalTime start = LocalTime.parse(data.getJSONObject("shift").getString("start"));
        LocalTime end = LocalTime.parse(data.getJSONObject("shift").getString("end"));
        JSONArray schedule = new JSONArray();
        for (int i = 0; i < 7; i++) {
            LocalDate day = today.plusDays(i);
            // A shift that ends before it starts ends on the next day.
            LocalDate endDay = end.isAfter(start) ? day : day.plusDays(1);
            schedule.put(new JSONObject()
                    .put("work_date", day.toString())
                    .put("start", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(day.atTime(start).atZone(zone)))
                    .put("end", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(endDay.atTime(end).atZone(zone))));
        }
        return new JSONObject()
                .put("company", new JSONObject().put("timezone", data.getString("timezone")))
                .put("geofences", data.getJSONArray("branches"))
                .put("schedule", schedule)
                .put("today", new JSONObject().put("work_date", today.toString())
                        .put("checked_in", data.getBoolean("checked_in")));
    }

    private JSONObject exitDetected(JSONObject sent) throws JSONException {
        String leftAt = sent.getString("left_at");
        if (!data.getBoolean("checked_in") || checkedOut) {
            return new JSONObject().put("status", "not_checked_in");
        }
        if (!data.getBoolean("auto_checkout")) {
            return new JSONObject().put("status", "disabled");
        }
        int grace = data.getInt("grace_minutes");
        if (grace == 0) {
            checkedOut = true;
            return new JSONObject().put("status", "checked_out")
                    .put("record", new JSONObject().put("check_out_at", leftAt));
        }
        exitPending = true;
        return new JSONObject().put("status", "pending").put("record", new JSONObject()
                .put("pending_exit_at", leftAt)
                .put("auto_checkout_due_at", Instant.parse(leftAt).plusSeconds(grace * 60L).toString()));
    }

    private JSONObject returned() throws JSONException {
        if (!exitPending) {
            return new JSONObject().put("status", "nothing_pending");
        }
        exitPending = false;
        return new JSONObject().put("status", "cleared");
    }
}
