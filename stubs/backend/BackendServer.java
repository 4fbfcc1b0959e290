// Stand-in for the app's backend at R.string.base_url: a loopback HTTP server answering the api/
// endpoints from the Firebase Realtime Database stand-in, keeping the pushes it would send.
// Runs and tests: start(port), stop(); outbox() lists the pushes {token, data} in the order sent,
// each ready for FirebaseMessagingService.onMessageReceived(new RemoteMessage(push.data)).
package backend;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BackendServer {

    private static HttpServer server;
    private static final List<Push> outbox = Collections.synchronizedList(new ArrayList<Push>());

    public static class Push {
        public final String token;
        public final Map<String, String> data;

        Push(String token, Map<String, String> data) {
            this.token = token;
            this.data = data;
        }
    }

    public static synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange);
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    public static List<Push> outbox() {
        return outbox;
    }

    private static void reply(HttpExchange exchange) throws IOException {
        int status = 200;
        String text;
        try {
            String endpoint = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            JSONObject answer = answer(endpoint, new JSONObject(read(exchange.getRequestBody())));
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("status", "unknown endpoint " + endpoint);
            }
            text = answer.toString();
        } catch (Exception e) {
            status = 500;
            text = "{\"status\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JSONObject answer(String endpoint, JSONObject body) throws JSONException {
        Map<String, String> fields = fields(body);
        if (endpoint.equals("api/loadkeywords")) {
            // one row per Category word, with the number of businesses tagged with it
            JSONArray rows = new JSONArray();
            for (Map<String, Object> word : children("Vocabulary").values()) {
                if ("Category".equals(word.get("type")) && !"2".equals(word.get("action"))) {
                    String caption = String.valueOf(word.get("caption"));
                    rows.put(new JSONObject().put("caption", caption).put("countbusiness", businesses(caption).size()));
                }
            }
            return new JSONObject().put("results", rows);
        } else if (endpoint.equals("api/topbusiness")) {
            // the businesses tagged with the caption, highest ratings first
            List<Map.Entry<String, Map<String, Object>>> found = businesses(body.getString("caption"));
            Collections.sort(found, new Comparator<Map.Entry<String, Map<String, Object>>>() {
                @Override
                public int compare(Map.Entry<String, Map<String, Object>> a, Map.Entry<String, Map<String, Object>> b) {
                    return Double.compare(number(b.getValue().get("ratings")), number(a.getValue().get("ratings")));
                }
            });
            JSONArray rows = new JSONArray();
            for (Map.Entry<String, Map<String, Object>> e : found) {
                JSONObject row = new JSONObject().put("userid", e.getKey());
                for (String f : new String[]{"usernames", "phonenumber", "keywords", "activestatus", "incentive",
                        "ratings", "totalservices", "datecreated"}) {
                    row.put(f, String.valueOf(e.getValue().get(f)));
                }
                // a business without "available" counts as "0", as the app's own listings do
                Object available = e.getValue().get("available");
                row.put("available", available == null ? "0" : String.valueOf(available));
                rows.put(row);
            }
            return new JSONObject().put("results", rows);
        } else if (endpoint.equals("api/vocabulary")) {
            FirebaseDatabase.getInstance().getReference("Backend/vocabulary").push().setValue(fields);
        } else if (endpoint.equals("api/firebasetoken")) {
            FirebaseDatabase.getInstance().getReference("Backend/firebasetoken").child(body.getString("user_id"))
                    .setValue(body.getString("token"));
        } else if (endpoint.equals("api/notifyadmin")) {
            push(fields, fields.get("viewpage"), tokens(fields));
        } else if (endpoint.equals("api/notifyusers")) {
            List<String> tokens = new ArrayList<String>();
            for (Map<String, Object> user : children("Users").values()) {
                if (user.get("firebasetoken") != null) {
                    tokens.add(String.valueOf(user.get("firebasetoken")));
                }
            }
            push(fields, fields.get("viewpage"), tokens);
        } else if (endpoint.equals("api/notifyvendor")) {
            push(fields, "viewrequest", tokens(fields));
        } else if (endpoint.equals("api/chatnotification")) {
            push(fields, "chatmessage", tokens(fields));
        } else if (endpoint.equals("api/sendinvoice")) {
            push(fields, "invoice", tokens(fields));
        } else {
            return null;
        }
        return new JSONObject().put("status", "ok");
    }

    /**
     * One push per token, carrying every posted field but the token and viewpage, with gotopage.
     */
    private static void push(Map<String, String> fields, String gotopage, List<String> tokens) {
        for (String token : tokens) {
            Map<String, String> data = new HashMap<String, String>(fields);
            data.remove("firebasetoken");
            data.remove("viewpage");
            data.put("gotopage", gotopage);
            outbox.add(new Push(token, data));
        }
    }

    // The posted token list is comma-separated; an empty or "null" token reaches no device.
    private static List<String> tokens(Map<String, String> fields) {
        List<String> tokens = new ArrayList<String>();
        for (String token : String.valueOf(fields.get("firebasetoken")).split(",")) {
            if (!token.trim().isEmpty() && !token.trim().equals("null")) {
                tokens.add(token.trim());
            }
        }
        return tokens;
    }

    // Active business users (accountstatus "1") whose keywords contain the caption, ignoring case.
    private static List<Map.Entry<String, Map<String, Object>>> businesses(String caption) {
        List<Map.Entry<String, Map<String, Object>>> found = new ArrayList<Map.Entry<String, Map<String, Object>>>();
        for (Map.Entry<String, Map<String, Object>> e : children("Users").entrySet()) {
            Map<String, Object> user = e.getValue();
            if ("business".equals(user.get("accounttype")) && "1".equals(String.valueOf(user.get("accountstatus")))
                    && String.valueOf(user.get("keywords")).toLowerCase().contains(caption.toLowerCase())) {
                found.add(e);
            }
        }
        return found;
    }

    private static Map<String, Map<String, Object>> children(String path) {
        Map<String, Map<String, Object>> children = new TreeMap<String, Map<String, Object>>();
        Object node = FirebaseDatabase.read(path);
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                if (e.getValue() instanceof Map) {
                    children.put(e.getKey(), (Map<String, Object>) e.getValue());
                }
            }
        }
        return children;
    }

    private static double number(Object v) {
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    // The body's fields as text; a JSON null is left out.
    private static Map<String, String> fields(JSONObject body) throws JSONException {
        Map<String, String> fields = new HashMap<String, String>();
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!body.isNull(k)) {
                fields.put(k, body.getString(k));
            }
        }
        return fields;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
