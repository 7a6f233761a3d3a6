package notifyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * A stand-in for the notify server, for tests and the start run: plain HTTP on 127.0.0.1 at an
 * ephemeral port, reached through NotifyApiConfig.customConfig(baseUrl()). It gunzips and reads
 * every request, keeps it, and answers from what it has received (the instance secrets sent by
 * instance registrations) and from what a run has given it (config values, queued in-app and banner
 * messages, the registered application, content to serve).
 */
public final class NotifyServer {

    /**
     * One request as it arrived: path without host, decoded query parameters and the body as text
     * (gunzipped when it came gzipped; empty for a GET).
     */
    public record Received(String method, String path, Map<String, String> query, String body) {

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    private static final Pattern INSTANCE = Pattern.compile("/api/instance/([^/]+)");
    private static final Pattern INSTANCE_METHOD = Pattern.compile("/api/instance/([^/]+)/(events|inapp|banner|pushstatus)");

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    private final Set<Received> awaited = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, String> instanceSecrets = new HashMap<>();
    private final JsonObject config = new JsonObject();
    private final JsonArray inApps = new JsonArray();
    private final JsonArray banners = new JsonArray();
    private final Map<String, byte[]> content = new HashMap<>();
    private final Map<String, String> contentTypes = new HashMap<>();
    private String applicationId;
    private String applicationSecret;

    private NotifyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static NotifyServer start() throws IOException {
        NotifyServer notifyServer = new NotifyServer();
        notifyServer.server.start();
        return notifyServer;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * "http://127.0.0.1:<port>", without the trailing slash that customConfig adds.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /**
     * The earliest request whose path ends with pathEnd that no earlier call has returned, waiting
     * up to timeoutMs for it to arrive; null when none came.
     */
    public synchronized Received await(String pathEnd, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Received request : received) {
                if (request.path().endsWith(pathEnd) && !awaited.contains(request)) {
                    awaited.add(request);
                    return request;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /**
     * A config value handed out in every instance answer, for example ("use_inapp", 1).
     */
    public synchronized void setConfig(String key, Number value) {
        config.addProperty(key, value);
    }

    /**
     * Queues an in-app message (NotifyGcmMessage JSON) for the fetches of every instance.
     */
    public synchronized void queueInApp(String messageJson) {
        inApps.add(JsonParser.parseString(messageJson));
    }

    public synchronized void queueBanner(String messageJson) {
        banners.add(JsonParser.parseString(messageJson));
    }

    /**
     * The application id and secret that property uploads must carry.
     */
    public synchronized void registerApplication(String id, String secret) {
        applicationId = id;
        applicationSecret = secret;
    }

    /**
     * The instance secret an instance registration would have sent.
     */
    public synchronized void registerInstance(String id, String secret) {
        instanceSecrets.put(id, secret);
    }

    /**
     * Serves bytes at path (starting with "/") for GETs; returns the absolute URL.
     */
    public synchronized String serve(String path, byte[] bytes, String contentType) {
        content.put(path, bytes);
        contentTypes.put(path, contentType);
        return baseUrl() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Received request = new Received(method, path, parseQuery(exchange.getRequestURI().getRawQuery()),
                    readBody(exchange));
            synchronized (this) {
                received.add(request);
                notifyAll();
            }
            Matcher instance = INSTANCE.matcher(path);
            Matcher instanceMethod = INSTANCE_METHOD.matcher(path);
            if (method.equals("PUT") && instance.matches()) {
                reply(exchange, 200, instance(instance.group(1), request).toString());
            } else if (method.equals("POST") && instanceMethod.matches()) {
                String id = instanceMethod.group(1);
                String name = instanceMethod.group(2);
                JsonObject answer = name.equals("inapp") || name.equals("banner")
                        ? fetch(id, name, request) : answer("OK", null, null);
                reply(exchange, 200, answer.toString());
            } else if (method.equals("POST") && path.equals("/api/properties")) {
                reply(exchange, 200, properties(request).toString());
            } else if (path.startsWith("/api/")) {
                reply(exchange, 404, answer("ERROR", "REQUEST_ERROR", method + " " + path).toString());
            } else if (method.equals("GET")) {
                byte[] bytes;
                String contentType;
                synchronized (this) {
                    bytes = content.get(path);
                    contentType = contentTypes.get(path);
                }
                if (bytes != null) {
                    exchange.getResponseHeaders().set("Content-Type", contentType);
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                } else {
                    exchange.sendResponseHeaders(200, -1);
                }
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, answer("ERROR", "REQUEST_ERROR", e.toString()).toString());
        } finally {
            exchange.close();
        }
    }

    /**
     * Keeps the instance secret the registration sent and answers with the config set by the run.
     */
    private synchronized JsonObject instance(String id, Received request) {
        JsonObject body = request.json();
        if (body.has("instance_secret")) {
            instanceSecrets.put(id, body.get("instance_secret").getAsString());
        }
        JsonObject answer = answer("OK", null, null);
        answer.add("config", config.deepCopy());
        return answer;
    }

    /**
     * Checks the signature with the instance's secret and answers the queued messages that the
     * instance does not already hold at the same timestamp.
     */
    private synchronized JsonObject fetch(String id, String name, Received request) {
        String secret = instanceSecrets.get(id);
        if (secret == null) {
            return answer("ERROR", "UNDEFINED_INSTANCE_ID", "no instance_secret registered for " + id);
        }
        if (!sign(request.path(), request.query(), secret).equalsIgnoreCase(request.query().get("signature"))) {
            return answer("ERROR", "INCORRECT_SIGNATURE", "signature does not match");
        }
        Map<String, String> held = new HashMap<>();
        JsonElement current = request.json().get(name.equals("inapp") ? "current_inapps" : "current_banners");
        if (current != null && current.isJsonArray()) {
            for (JsonElement item : current.getAsJsonArray()) {
                JsonObject timestamp = item.getAsJsonObject();
                if (timestamp.has("id")) {
                    held.put(timestamp.get("id").getAsString(), String.valueOf(timestamp.get("ts")));
                }
            }
        }
        JsonArray messages = new JsonArray();
        for (JsonElement message : name.equals("inapp") ? inApps : banners) {
            JsonObject object = message.getAsJsonObject();
            JsonElement metadata = object.get("metadata");
            JsonElement messageId = metadata != null && metadata.isJsonObject() ? metadata.getAsJsonObject().get("message_id") : null;
            JsonElement body = object.get(name);
            JsonElement ts = body != null && body.isJsonObject() ? body.getAsJsonObject().get("timestamp") : null;
            if (messageId == null || !String.valueOf(ts).equals(held.get(messageId.getAsString()))) {
                messages.add(message.deepCopy());
            }
        }
        JsonObject answer = answer("OK", null, null);
        answer.add(name.equals("inapp") ? "inapp_messages" : "banner_messages", messages);
        return answer;
    }

    /**
     * The signature RequestSigner builds: SHA-256 hex of "/" + api path, the method name (the path
     * after "api/"), the sorted key + URL-encoded value strings of the signed parameters (all but
     * application_id and signature) and each char of the secret in hex without padding.
     */
    private static String sign(String path, Map<String, String> query, String secret) {
        TreeSet<String> params = new TreeSet<>();
        for (Map.Entry<String, String> param : query.entrySet()) {
            if (!param.getKey().equals("signature") && !param.getKey().equals("application_id")) {
                params.add(param.getKey() + URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            }
        }
        StringBuilder text = new StringBuilder(path).append(path.substring("/api/".length()));
        for (String param : params) {
            text.append(param);
        }
        for (int i = 0; i < secret.length(); i++) {
            text.append(Integer.toHexString(secret.charAt(i)));
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Accepts properties only with the application id and secret the run registered.
     */
    private synchronized JsonObject properties(Received request) {
        JsonObject body = request.json();
        String id = body.has("application_id") ? body.get("application_id").getAsString() : null;
        String secret = body.has("secret") ? body.get("secret").getAsString() : null;
        if (applicationId == null || !applicationId.equals(id) || !applicationSecret.equals(secret)) {
            return answer("ERROR", "UNDEFINED_APPLICATION", "unknown application " + id);
        }
        return answer("Accepted", null, null);
    }

    private static JsonObject answer(String status, String detailStatus, String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        if (detailStatus != null) {
            answer.addProperty("detail_status", detailStatus);
            answer.addProperty("description", description);
        }
        answer.addProperty("server_time", System.currentTimeMillis());
        return answer;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /**
     * Gunzips a body that starts with the gzip magic bytes, whatever the headers say.
     */
    private static String readBody(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length > 1 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                bytes = in.readAllBytes();
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
