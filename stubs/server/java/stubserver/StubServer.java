/*
 * Stand-in for the maker's API server (the /acs/... API the app calls), for the tests and the
 * README's start command. It works from in-memory state seeded from one plain data file (system
 * property "stubserver.seed", default stubs/server/seed.json). Every answer is
 * {"status", "message", "data"} with the HTTP status equal to "status". GET /ping answers the
 * region timing; every other path outside /acs/ goes to KvsHandler (the AWS Kinesis Video stand-in).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Login at /acs/otherapi/tokens/admin checks the seed account's userName and password, keeps the
 * fcmToken and returns a random UUID token; every /acs/adminapi/ route needs that token as a
 * Bearer header and is matched segment by segment by is(), with "*" segments read back from p.
 * After construction, state is read and changed only under this object's monitor, so KvsHandler's
 * hasChannel and regionOf see machines created here, each given a channel and an id from the
 * shared nextId counter. A RuntimeException in api, such as bad JSON or a non-numeric page,
 * becomes a 400 answer.
 */
public class StubServer implements HttpHandler {

    private static final String ADMIN = "/acs/adminapi/";

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor;
    private final HttpHandler kvsHandler;

    private final JsonObject account;
    private final JsonArray regions;
    private final JsonObject qrCodeSetting;
    private final JsonArray projects;
    private final JsonObject projectStructs;
    private final List<JsonObject> machines = new ArrayList<>();
    private final Set<String> channels = new HashSet<>();
    private final List<JsonObject> qrCodes = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private String lastFcmToken;
    private int nextId = 1000;

    private StubServer(int port) throws IOException {
        String seedPath = System.getProperty("stubserver.seed", "stubs/server/seed.json");
        JsonObject seed = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        account = seed.getAsJsonObject("account");
        regions = seed.getAsJsonArray("kvsRegions");
        qrCodeSetting = seed.getAsJsonObject("qrCodeSetting");
        projects = seed.getAsJsonArray("projects");
        projectStructs = seed.getAsJsonObject("projectStructs");
        for (JsonElement e : seed.getAsJsonArray("entranceMachines")) {
            JsonObject m = e.getAsJsonObject();
            // "channel" is server-only: whether the machine has a Kinesis signaling channel.
            JsonElement channel = m.remove("channel");
            if (channel != null && channel.getAsBoolean()) {
                channels.add(m.get("id").getAsString());
            }
            if (!m.has("kvsRegionName")) {
                m.addProperty("kvsRegionName", firstRegion());
            }
            machines.add(m);
        }
        for (JsonElement e : seed.getAsJsonArray("qrCodes")) {
            qrCodes.add(e.getAsJsonObject());
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this);
        kvsHandler = new KvsHandler(this);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized String getLastFcmToken() {
        return lastFcmToken;
    }

    public synchronized boolean hasChannel(String machineId) {
        return find(machines, machineId) != null && channels.contains(machineId);
    }

    public synchronized String regionOf(String machineId) {
        JsonObject m = find(machines, machineId);
        return m == null ? null : m.get("kvsRegionName").getAsString();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.getBaseUrl());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        URI u = ex.getRequestURI();
        // A request line "//acs/..." parses as authority "acs": put it back into the path.
        String auth = u.getScheme() == null && u.getRawAuthority() != null ? "/" + u.getRawAuthority() : "";
        String path = (auth + u.getPath()).replaceAll("/+", "/");
        if (path.equals("/ping")) {
            byte[] b = "pong".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        } else if (path.startsWith("/acs/")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Answer a;
            byte[] b;
            synchronized (this) { // the answer may hold live state: render it under the lock
                try {
                    a = api(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()),
                            ex.getRequestHeaders().getFirst("Authorization"), body);
                } catch (RuntimeException e) {
                    a = new Answer(400, "Bad request: " + e.getMessage(), null);
                }
                JsonObject o = new JsonObject();
                o.addProperty("status", a.status);
                o.addProperty("message", a.message);
                o.add("data", a.data == null ? JsonNull.INSTANCE : a.data);
                b = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(a.status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        } else {
            kvsHandler.handle(ex);
        }
    }

    private synchronized Answer api(String method, String path, Map<String, String> q, String auth, String body) {
        if (method.equals("POST") && path.equals("/acs/otherapi/tokens/admin")) {
            JsonObject in = json(body);
            if (!str(account, "userName").equals(str(in, "userName"))
                    || !str(account, "password").equals(str(in, "password"))) {
                return new Answer(401, "Wrong user name or password", null);
            }
            lastFcmToken = str(in, "fcmToken");
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JsonObject data = new JsonObject();
            data.addProperty("access_token", token);
            return ok(data);
        }
        if (!path.startsWith(ADMIN)) {
            return notFound("Not found");
        }
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
            return new Answer(401, "Unauthorized", null);
        }
        String[] p = path.substring(ADMIN.length()).split("/");

        if (is(method, p, "GET", "users")) {
            JsonObject data = new JsonObject();
            data.add("userName", account.get("userName"));
            data.add("email", account.get("email"));
            data.add("phoneNumber", account.get("phoneNumber"));
            return ok(data);
        }
        if (is(method, p, "PUT", "users", "password")) {
            JsonObject in = json(body);
            if (!str(account, "password").equals(str(in, "oldPassword"))) {
                return new Answer(400, "The old password is wrong", null);
            }
            account.addProperty("password", str(in, "newPassword"));
            return ok(new JsonPrimitive(true));
        }
        if (is(method, p, "GET", "projects")) {
            return ok(projects);
        }
        if (is(method, p, "GET", "projectstructs", "*")) {
            JsonArray structs = projectStructs.getAsJsonArray(p[1]);
            return structs == null ? notFound("project not found") : ok(structs);
        }
        if (is(method, p, "GET", "entrancemachines", "*", "*")) {
            return ok(page(byProject(machines, q.get("projectId")), p[1], p[2]));
        }
        if (is(method, p, "POST", "entrancemachines", "*")) {
            if (find(projects, p[1]) == null) {
                return notFound("project not found");
            }
            JsonObject m = json(body).deepCopy();
            m.addProperty("id", "m" + nextId++);
            m.addProperty("projectId", p[1]);
            m.addProperty("online", true);
            if (!m.has("kvsRegionName") || m.get("kvsRegionName").isJsonNull()) {
                m.addProperty("kvsRegionName", firstRegion());
            }
            machines.add(m);
            channels.add(m.get("id").getAsString());
            return ok(m);
        }
        if (is(method, p, "PUT", "entrancemachines", "*", "num", "*")) {
            JsonObject m = find(machines, p[1]);
            if (m == null) {
                return notFound("machine not found");
            }
            m.addProperty("num", p[3]);
            return ok(m);
        }
        if (is(method, p, "POST", "entrancemachines", "*", "unlock")) {
            return find(machines, p[1]) == null ? notFound("machine not found") : ok(new JsonPrimitive("unlocked"));
        }
        if (is(method, p, "GET", "amazons", "kvsregions")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : regions) {
                JsonObject r = e.getAsJsonObject().deepCopy();
                r.addProperty("pingUrl", getBaseUrl() + "ping");
                out.add(r);
            }
            return ok(out);
        }
        if (is(method, p, "POST", "amazons", "kvstoken")) {
            JsonObject m = find(machines, q.get("targetId"));
            if (m == null) {
                return notFound("machine not found");
            }
            JsonObject data = new JsonObject();
            data.addProperty("accessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
            data.addProperty("secretAccessKey", UUID.randomUUID().toString().replace("-", ""));
            data.addProperty("sessionToken", UUID.randomUUID().toString() + UUID.randomUUID());
            data.add("regionEndpointName", m.get("kvsRegionName"));
            return ok(data);
        }
        if (is(method, p, "GET", "qrcodes", "options")) {
            return ok(qrCodeSetting);
        }
        if (is(method, p, "POST", "qrcodes", "*")) {
            if (find(projects, p[1]) == null) {
                return notFound("project not found");
            }
            JsonObject c = json(body).deepCopy();
            c.addProperty("id", "q" + nextId++);
            c.addProperty("codeId", UUID.randomUUID().toString());
            c.addProperty("projectId", p[1]);
            qrCodes.add(c);
            return ok(c);
        }
        if (is(method, p, "GET", "qrcodes", "*", "*")) {
            List<JsonObject> list = byProject(qrCodes, q.get("projectId"));
            String name = q.get("visitorName");
            if (name != null && !name.isEmpty()) {
                list.removeIf(c -> !str(c, "visitorName").toLowerCase().contains(name.toLowerCase()));
            }
            String orderBy = q.get("orderBy");
            if (orderBy != null && !orderBy.trim().isEmpty()) {
                String[] o = orderBy.trim().split("\\s+");
                Comparator<JsonObject> cmp = Comparator.comparing(c -> str(c, o[0]));
                list.sort(o.length > 1 && o[1].equalsIgnoreCase("desc") ? cmp.reversed() : cmp);
            }
            return ok(page(list, p[1], p[2]));
        }
        if (is(method, p, "DELETE", "qrcodes", "*")) {
            JsonObject c = find(qrCodes, p[1]);
            if (c == null) {
                return notFound("qr code not found");
            }
            qrCodes.remove(c);
            return ok(new JsonPrimitive(true));
        }
        return notFound("Not found");
    }

    /** Whether method and path segments match; "*" matches any one segment. */
    private static boolean is(String method, String[] p, String m, String... pattern) {
        if (!method.equals(m) || p.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p[i])) {
                return false;
            }
        }
        return true;
    }

    /** {"dataArray": [...]} with 1-based page of the given size. */
    private static JsonObject page(List<JsonObject> list, String page, String size) {
        int s = Integer.parseInt(size);
        int from = Math.max(0, (Integer.parseInt(page) - 1) * s);
        JsonArray arr = new JsonArray();
        for (int i = from; i < list.size() && i < from + s; i++) {
            arr.add(list.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("dataArray", arr);
        return data;
    }

    private static List<JsonObject> byProject(List<JsonObject> all, String projectId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : all) {
            if (str(o, "projectId").equals(projectId)) {
                out.add(o);
            }
        }
        return out;
    }

    private static JsonObject find(Iterable<? extends JsonElement> all, String id) {
        for (JsonElement e : all) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String firstRegion() {
        return str(regions.get(0).getAsJsonObject(), "name");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static Answer ok(JsonElement data) {
        return new Answer(200, "success", data);
    }

    private static Answer notFound(String message) {
        return new Answer(404, message, null);
    }

    private static final class Answer {
        final int status;
        final String message;
        final JsonElement data;

        Answer(int status, String message, JsonElement data) {
            this.status = status;
            this.message = message;
            this.data = data;
        }
    }
}
