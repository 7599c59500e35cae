// Stand-in for the SDK's backend, used by the tests and the example run: a small working HTTPS
// server on localhost that issues tokens, keeps subscribers, records activities, tracker events
// and error logs, and serves queued in-app messages. start() points the SDK at it through the
// system property "zetacore.endpoint" and makes HttpsURLConnection trust its certificate.
package zetastub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request passes through handle, which reads the body, keeps it as a JSONObject when it
 * parses (else null) and, holding the instance lock, routes it and appends it with its status and
 * answer to the log that requests() and report() read. route refuses an unknown path with 404, a
 * method other than POST with 405 and a missing JSON body with 400, in that order; only /oauth/jwt
 * and /native_push/message_events are served without a bearer token. Tokens from issueToken are
 * kept with their expiry time, which checkBearer tests before the other routes. The subscriber,
 * activity, event and error-log getters return copies rebuilt from JSON text, so tests cannot
 * alter the stored records. stop puts back the socket factory and clears the property that start
 * set, so it must follow start.
 */
public final class StubBackend {
    public static final String ENDPOINT_PROPERTY = "zetacore.endpoint";
    public static final String KEY_STORE_FILE = "stubs/zetastub/backend.p12";
    private static final char[] KEY_STORE_PASSWORD = "zetastub".toCharArray();
    private static final Pattern SITE_PATH = Pattern.compile("/ver2/([^/]+)/(subscribers/mobile_identify|activities/batch)");
    private static final String ERROR_LOGS = "/v1/mobile/error_log/batch", SEARCH = "/v1/mobile/messages/search";

    /** One request as received; body is null when it was not JSON. status/answer are what the stub replied. */
    public record Request(String method, String path, Map<String, List<String>> headers, JSONObject body, int status, JSONObject answer) {
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }
    }

    private record Queued(String bsin, String channel, JSONObject message) {}

    private static final class HttpError extends Exception {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private final SecureRandom random = new SecureRandom();
    private final Set<String> secrets = new HashSet<>();
    private final Map<String, Long> tokens = new HashMap<>(); // token -> expiry (ms)
    private final Map<String, Map<String, JSONObject>> subscribers = new LinkedHashMap<>(); // site -> id -> record
    private final Map<String, List<JSONObject>> activities = new LinkedHashMap<>(); // site -> activities
    private final List<JSONObject> trackerEvents = new ArrayList<>();
    private final List<JSONObject> errorLogs = new ArrayList<>();
    private final List<Queued> inAppQueue = new ArrayList<>();
    private final List<Request> log = new ArrayList<>();
    private long expiresInSeconds = 3600;
    private HttpsServer server;
    private SSLSocketFactory previousFactory;

    // ---- set-up and inspection, for tests ----

    public synchronized StubBackend start() {
        if (server != null) return this;
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = openKeyStore()) { keys.load(in, KEY_STORE_PASSWORD); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, KEY_STORE_PASSWORD);
            SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
            serverContext.init(kmf.getKeyManagers(), null, null);

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("backend", keys.getCertificate(keys.aliases().nextElement()));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(trusted);
            SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
            clientContext.init(null, tmf.getTrustManagers(), null);

            server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            server.createContext("/", this::handle);
            server.start();
            previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
            System.setProperty(ENDPOINT_PROPERTY, baseUrl());
            return this;
        } catch (Exception e) {
            throw new IllegalStateException("StubBackend could not start: " + e, e);
        }
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        System.clearProperty(ENDPOINT_PROPERTY);
    }

    private static InputStream openKeyStore() throws IOException {
        File file = new File(KEY_STORE_FILE);
        if (file.isFile()) return new FileInputStream(file);
        InputStream in = StubBackend.class.getResourceAsStream("backend.p12");
        if (in == null) throw new IOException(file.getAbsolutePath() + " not found (run from the project root)");
        return in;
    }

    public synchronized int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "https://localhost:" + port() + "/"; }
    public synchronized void registerClientSecret(String secret) { secrets.add(secret); }
    /** expires_in (seconds) for tokens issued from now on; the stub refuses a token once it has expired. */
    public synchronized void setTokenExpiresIn(long seconds) { expiresInSeconds = seconds; }
    /** Forgets every issued token, so the next call with one gets 401. */
    public synchronized void revokeTokens() { tokens.clear(); }
    public void queueInAppMessage(String bsin, JSONObject message) { queueInAppMessage(bsin, "mobile_inapp", message); }
    public synchronized void queueInAppMessage(String bsin, String channel, JSONObject message) { inAppQueue.add(new Queued(bsin, channel, message)); }

    public synchronized List<Request> requests() { return new ArrayList<>(log); }
    public synchronized List<Request> requests(String pathSuffix) {
        List<Request> out = new ArrayList<>();
        for (Request r : log) if (r.path().endsWith(pathSuffix)) out.add(r);
        return out;
    }
    public synchronized List<JSONObject> subscribers(String site) {
        return copies(subscribers.getOrDefault(site, Map.of()).values());
    }
    public synchronized List<JSONObject> activities(String site) { return copies(activities.getOrDefault(site, List.of())); }
    public synchronized List<JSONObject> trackerEvents() { return copies(trackerEvents); }
    public synchronized List<JSONObject> errorLogs() { return copies(errorLogs); }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = null, answer;
        int status = 200;
        try {
            if (!text.isBlank()) body = new JSONObject(text);
        } catch (Exception notJson) { /* stays null */ }
        synchronized (this) {
            try {
                answer = route(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), body);
            } catch (HttpError e) {
                status = e.status;
                answer = error(e.getMessage());
            } catch (Exception e) {
                status = 500;
                answer = error(e.toString());
            }
            log.add(new Request(exchange.getRequestMethod(), path, new LinkedHashMap<>(exchange.getRequestHeaders()), body, status, answer));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
    }

    private JSONObject route(String method, String path, Headers headers, JSONObject body) throws Exception {
        Matcher site = SITE_PATH.matcher(path);
        boolean known = site.matches() || path.equals(ERROR_LOGS) || path.equals(SEARCH)
                || path.equals("/oauth/jwt") || path.equals("/native_push/message_events");
        if (!known) throw new HttpError(404, "no such endpoint: " + path);
        if (!method.equals("POST")) throw new HttpError(405, "use POST");
        if (body == null) throw new HttpError(400, "a JSON object body is required");
        if (path.equals("/oauth/jwt")) return issueToken(body);
        if (path.equals("/native_push/message_events")) return accept(body.optJSONArray("_json"), "_json", trackerEvents, false);
        checkBearer(headers.getFirst("Authorization"));
        if (path.equals(ERROR_LOGS)) return errorLogs(body);
        if (path.equals(SEARCH)) return search(body);
        if (site.group(2).startsWith("subscribers")) return identify(site.group(1), body);
        List<JSONObject> sink = activities.computeIfAbsent(site.group(1), k -> new ArrayList<>());
        return accept(body.optJSONArray("activities"), "activities", sink, body.optBoolean("return_processed_records"));
    }

    private JSONObject issueToken(JSONObject body) throws Exception {
        String secret = body.optString("refresh_token", "");
        if (secret.isEmpty()) throw new HttpError(400, "refresh_token missing");
        if (!secrets.contains(secret)) throw new HttpError(401, "unknown client secret");
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, System.currentTimeMillis() + expiresInSeconds * 1000);
        return new JSONObject().put("id_token", token).put("expires_in", expiresInSeconds).put("token_type", "Bearer");
    }

    private void checkBearer(String authorization) throws HttpError {
        if (authorization == null || !authorization.startsWith("Bearer ")) throw new HttpError(401, "bearer token missing");
        Long expiry = tokens.get(authorization.substring(7).trim());
        if (expiry == null) throw new HttpError(401, "token not issued by this backend");
        if (System.currentTimeMillis() > expiry) throw new HttpError(401, "token expired");
    }

    /** mobile_identify: a new subscriber without bsin (or with clear_session), else an update of that bsin's subscriber. */
    private JSONObject identify(String site, JSONObject body) throws Exception {
        JSONObject request = body.optJSONObject("subscriber");
        if (request == null) throw new HttpError(400, "subscriber missing");
        Map<String, JSONObject> known = subscribers.computeIfAbsent(site, k -> new LinkedHashMap<>());
        String bsin = request.optString("bsin", ""), uid = request.optString("uid", "");
        boolean clearSession = body.optBoolean("clear_session", false);
        JSONObject subscriber = null;
        if (!clearSession && !bsin.isEmpty()) {
            subscriber = known.get(bsin);
            if (subscriber == null) throw new HttpError(404, "no subscriber " + bsin + " in site " + site);
        } else if (!clearSession && !uid.isEmpty()) {
            for (JSONObject s : known.values()) if (uid.equals(s.optString("uid"))) subscriber = s;
        }
        if (subscriber == null) { // new subscriber, and with clear_session a new session apart from the old one
            subscriber = new JSONObject().put("id", UUID.randomUUID().toString()).put("uid", "");
            if (clearSession && !bsin.isEmpty()) subscriber.put("previous_id", bsin);
            known.put(subscriber.getString("id"), subscriber);
        }
        for (Iterator<String> it = request.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("contacts")) mergeContacts(subscriber, request.optJSONArray(key));
            else if (key.equals("properties")) {
                JSONObject into = subscriber.optJSONObject("properties"), from = request.getJSONObject(key);
                if (into == null) subscriber.put("properties", into = new JSONObject());
                for (Iterator<String> p = from.keys(); p.hasNext(); ) { String k = p.next(); into.put(k, from.get(k)); }
            } else if (!key.equals("bsin")) subscriber.put(key, request.get(key));
        }
        if (!body.optString("app_instance_id").isEmpty()) subscriber.put("app_instance_id", body.getString("app_instance_id"));
        return new JSONObject().put("id", subscriber.getString("id")).put("uid", subscriber.optString("uid"));
    }

    /** Contacts are keyed by contact_type + contact_value; a known one is replaced, a new one added. */
    private static void mergeContacts(JSONObject subscriber, JSONArray incoming) throws Exception {
        if (incoming == null) return;
        JSONArray contacts = subscriber.optJSONArray("contacts");
        if (contacts == null) subscriber.put("contacts", contacts = new JSONArray());
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject c = incoming.getJSONObject(i);
            int at = contacts.length();
            for (int j = 0; j < contacts.length(); j++) {
                JSONObject old = contacts.getJSONObject(j);
                if (old.optString("contact_type").equals(c.optString("contact_type"))
                        && old.optString("contact_value").equals(c.optString("contact_value"))) at = j;
            }
            contacts.put(at, c);
        }
    }

    /** Keeps every entry that names an event and a subscriber.anon_id; answers which were taken and why others were not. */
    private JSONObject accept(JSONArray entries, String key, List<JSONObject> sink, boolean returnRecords) throws Exception {
        if (entries == null) throw new HttpError(400, key + " array missing");
        JSONArray processed = new JSONArray(), rejected = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            JSONObject subscriber = e == null ? null : e.optJSONObject("subscriber");
            String why = e == null ? "not an object" : e.optString("event").isEmpty() ? "event missing"
                    : subscriber == null || subscriber.optString("anon_id").isEmpty() ? "subscriber.anon_id missing" : null;
            if (why == null) { sink.add(e); processed.put(e); }
            else rejected.put(new JSONObject().put("index", i).put("reason", why));
        }
        JSONObject answer = new JSONObject().put("processed", processed.length()).put("rejected", rejected);
        return returnRecords ? answer.put("processed_records", processed) : answer;
    }

    private JSONObject errorLogs(JSONObject body) throws Exception {
        JSONArray logs = body.optJSONArray("error_logs");
        if (logs == null) throw new HttpError(400, "error_logs array missing");
        JSONArray processed = new JSONArray(), unprocessed = new JSONArray();
        for (int i = 0; i < logs.length(); i++) {
            JSONObject entry = logs.optJSONObject(i);
            JSONObject details = entry == null ? null : entry.optJSONObject("message_details");
            String why = details == null ? "message_details missing" : details.optString("error_id").isEmpty() ? "error_id missing"
                    : details.optString("error_message").isEmpty() ? "error_message missing" : null;
            if (why == null) errorLogs.add(entry);
            (why == null ? processed : unprocessed).put(new JSONObject().put("index", i).put("log", why == null ? "stored" : why));
        }
        return new JSONObject().put("processed_logs", processed).put("unprocessed_logs", unprocessed);
    }

    /** Hands out (and dequeues) the messages queued for the filter's bsin on its channels. */
    private JSONObject search(JSONObject body) throws Exception {
        JSONObject filter = body.optJSONObject("filter");
        String bsin = filter == null ? "" : filter.optString("bsin", "");
        if (bsin.isEmpty()) throw new HttpError(400, "filter.bsin missing");
        Set<String> channels = new HashSet<>();
        JSONArray wanted = filter.optJSONArray("channels");
        for (int i = 0; wanted != null && i < wanted.length(); i++) channels.add(wanted.getJSONObject(i).optString("channel_name"));
        JSONArray messages = new JSONArray();
        for (Iterator<Queued> it = inAppQueue.iterator(); it.hasNext(); ) {
            Queued q = it.next();
            if (q.bsin().equals(bsin) && channels.contains(q.channel())) { messages.put(q.message()); it.remove(); }
        }
        return new JSONObject().put("bsin", bsin).put("mobile_inapp_messages", messages);
    }

    // ---- report ----

    /** A readable summary of what the stub received, for the example run to print. */
    public synchronized String report() {
        StringBuilder out = new StringBuilder("StubBackend " + (server == null ? "(stopped)" : baseUrl()) + ": " + log.size() + " requests\n");
        List<Request> tokenRequests = requestsTo("/oauth/jwt");
        out.append("token requests: ").append(tokenRequests.size()).append(" (issued ").append(count(tokenRequests, 200)).append(", refused ")
                .append(tokenRequests.size() - count(tokenRequests, 200)).append(")\n");
        out.append("401 answers elsewhere: ").append(count(log, 401) - count(tokenRequests, 401)).append('\n');
        for (Map.Entry<String, Map<String, JSONObject>> site : subscribers.entrySet()) {
            out.append("subscribers of site ").append(site.getKey()).append(": ").append(site.getValue().size()).append('\n');
            for (JSONObject s : site.getValue().values()) {
                out.append("  ").append(s.optString("id")).append(" uid=").append(s.optString("uid"));
                if (s.has("previous_id")) out.append(" (new session after ").append(s.optString("previous_id")).append(')');
                JSONArray contacts = s.optJSONArray("contacts");
                for (int i = 0; contacts != null && i < contacts.length(); i++)
                    out.append(' ').append(contacts.optJSONObject(i).optString("contact_type")).append('=').append(contacts.optJSONObject(i).optString("contact_value"));
                if (s.has("properties")) out.append(" properties=").append(s.optJSONObject("properties"));
                out.append('\n');
            }
        }
        for (Map.Entry<String, List<JSONObject>> site : activities.entrySet()) {
            out.append("activities of site ").append(site.getKey()).append(": ").append(site.getValue().size()).append('\n');
            for (JSONObject a : site.getValue()) out.append("  ").append(describe(a)).append('\n');
        }
        out.append("tracker events: ").append(trackerEvents.size()).append('\n');
        for (JSONObject t : trackerEvents) out.append("  ").append(describe(t)).append('\n');
        int served = 0;
        List<Request> searches = requestsTo(SEARCH);
        for (Request r : searches) { JSONArray m = r.answer().optJSONArray("mobile_inapp_messages"); served += m == null ? 0 : m.length(); }
        out.append("in-app searches: ").append(searches.size()).append(" (messages served ").append(served)
                .append(", still queued ").append(inAppQueue.size()).append(")\n");
        out.append("error logs stored: ").append(errorLogs.size()).append('\n');
        for (JSONObject e : errorLogs) {
            JSONObject d = e.optJSONObject("message_details");
            out.append("  ").append(d.optString("error_id")).append(": ").append(d.optString("error_message")).append('\n');
        }
        return out.toString();
    }

    private List<Request> requestsTo(String path) {
        List<Request> out = new ArrayList<>();
        for (Request r : log) if (r.path().equals(path)) out.add(r);
        return out;
    }

    private static int count(List<Request> requests, int status) {
        int n = 0;
        for (Request r : requests) if (r.status() == status) n++;
        return n;
    }

    private static String describe(JSONObject event) {
        JSONObject s = event.optJSONObject("subscriber");
        String at = event.optString("timestamp");
        return event.optString("event") + " anon_id=" + (s == null ? "" : s.optString("anon_id")) + (at.isEmpty() ? "" : " at " + at);
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static List<JSONObject> copies(Iterable<JSONObject> objects) {
        List<JSONObject> out = new ArrayList<>();
        try { for (JSONObject o : objects) out.add(new JSONObject(o.toString())); } catch (Exception e) { throw new IllegalStateException(e); }
        return out;
    }
}
