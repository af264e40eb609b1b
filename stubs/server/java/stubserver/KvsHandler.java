/*
 * Stands in for Amazon Kinesis Video Streams, which these machines can't reach: the control plane's
 * DescribeSignalingChannel and GetSignalingChannelEndpoint and the signaling service's
 * GetIceServerConfig, answered in AWS's REST-JSON form (errors as "__type"/"message" plus the
 * x-amzn-ErrorType header, which the SDK maps to its exceptions). There is one signaling channel per
 * entrance machine the StubServer says has one, named by the machine id.
 * The SDK always calls a region's endpoint as https://<Hostname of the regions file>, so serveTls
 * runs this handler over TLS as well, and writeRegionsFile writes the regions file that points there.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class KvsHandler implements HttpHandler {

    private static final Gson GSON = new Gson();
    /** Made once by keytool; each serveTls builds its TLS context from it with the providers in force then. */
    private static KeyStore keyStore;
    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    /** Seconds the ICE server credentials last (AWS gives 300); a test may shorten it. */
    public volatile int iceTtl = 300;

    public KvsHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(exchange.getRequestMethod()) || auth == null || !auth.startsWith("AWS4-HMAC-SHA256 ")) {
                sendError(exchange, 403, "AccessDeniedException", "Only signed POST requests are served.");
                return;
            }
            JsonObject body = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            if (body == null) {
                body = new JsonObject();
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/describeSignalingChannel")) {
                String name = text(body, "ChannelName");
                if (name == null || !server.hasChannel(name)) {
                    sendError(exchange, 404, "ResourceNotFoundException", "The requested channel is not found or not active.");
                    return;
                }
                JsonObject info = new JsonObject();
                info.addProperty("ChannelName", name);
                info.addProperty("ChannelARN", arnOf(name));
                info.addProperty("ChannelType", "SINGLE_MASTER");
                info.addProperty("ChannelStatus", "ACTIVE");
                info.addProperty("Version", "1");
                JsonObject answer = new JsonObject();
                answer.add("ChannelInfo", info);
                send(exchange, 200, answer);
                return;
            }
            String machineId = machineOf(text(body, "ChannelARN"));
            if (machineId == null) {
                sendError(exchange, 404, "ResourceNotFoundException", "The requested channel is not found or not active.");
            } else if (path.equals("/getSignalingChannelEndpoint")) {
                // The HTTPS endpoint is the address this request came in on, so the ICE call comes back here.
                int port = exchange.getLocalAddress().getPort();
                String https = (exchange instanceof HttpsExchange ? "https" : "http") + "://127.0.0.1:" + port;
                JsonArray protocols = new JsonArray();
                protocols.add("WSS");
                protocols.add("HTTPS");
                JsonElement config = body.get("SingleMasterChannelEndpointConfiguration");
                if (config != null && config.getAsJsonObject().has("Protocols")) {
                    protocols = config.getAsJsonObject().getAsJsonArray("Protocols");
                }
                JsonArray endpoints = new JsonArray();
                for (JsonElement protocol : protocols) {
                    JsonObject endpoint = new JsonObject();
                    endpoint.addProperty("Protocol", protocol.getAsString());
                    endpoint.addProperty("ResourceEndpoint", protocol.getAsString().equals("WSS")
                            ? "wss://127.0.0.1:" + port + "/" + machineId : https);
                    endpoints.add(endpoint);
                }
                JsonObject answer = new JsonObject();
                answer.add("ResourceEndpointList", endpoints);
                send(exchange, 200, answer);
            } else if (path.equals("/v1/get-ice-server-config")) {
                JsonArray servers = new JsonArray();
                for (int i = 0; i < 2; i++) {
                    JsonArray uris = new JsonArray();
                    uris.add("turn:127.0.0.1:" + (3478 + i) + "?transport=udp&channel=" + machineId);
                    uris.add("turn:127.0.0.1:" + (3478 + i) + "?transport=tcp&channel=" + machineId);
                    byte[] password = new byte[24];
                    random.nextBytes(password);
                    JsonObject iceServer = new JsonObject();
                    iceServer.add("Uris", uris);
                    iceServer.addProperty("Username", (System.currentTimeMillis() / 1000 + iceTtl) + ":" + machineId);
                    iceServer.addProperty("Password", Base64.getEncoder().encodeToString(password));
                    iceServer.addProperty("Ttl", iceTtl);
                    servers.add(iceServer);
                }
                JsonObject answer = new JsonObject();
                answer.add("IceServerList", servers);
                send(exchange, 200, answer);
            } else {
                sendError(exchange, 404, "UnknownOperationException", "Unknown operation " + path);
            }
        } finally {
            exchange.close();
        }
    }

    /** The channel ARN of a machine: arn:aws:kinesisvideo:REGION:000000000000:channel/ID/NUMBER. */
    private String arnOf(String machineId) {
        return "arn:aws:kinesisvideo:" + server.regionOf(machineId) + ":000000000000:channel/" + machineId
                + "/" + (1600000000000L + (machineId.hashCode() & 0x7fffffffL));
    }

    /** The machine whose channel has this ARN, or null. */
    private String machineOf(String arn) {
        if (arn == null || !arn.contains(":channel/") || arn.lastIndexOf('/') <= arn.indexOf(":channel/") + 9) {
            return null;
        }
        String machineId = arn.substring(arn.indexOf(":channel/") + 9, arn.lastIndexOf('/'));
        return server.hasChannel(machineId) && arn.equals(arnOf(machineId)) ? machineId : null;
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void sendError(HttpExchange exchange, int code, String type, String message) throws IOException {
        exchange.getResponseHeaders().set("x-amzn-ErrorType", type + ":");
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        send(exchange, code, error);
    }

    private static void send(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-amzn-RequestId", Long.toHexString(System.nanoTime()));
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Writes a regions file (the format of aws-android-sdk-core's RegionMetadataParser) in which the
     * service "kinesisvideo" of each named region is 127.0.0.1:port. Activate it by setting the system
     * property com.amazonaws.regions.RegionUtils.fileOverride to the file's path and then calling
     * com.amazonaws.regions.RegionUtils.init(), which re-reads it even when regions were loaded before.
     * Only the named regions exist then. The SDK adds https:// itself, so port must be a serveTls port.
     */
    public static void writeRegionsFile(File file, int port, List<String> regionNames) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XmlFile>\n<Regions>\n");
        for (String region : regionNames) {
            xml.append("<Region><Name>").append(region).append("</Name><Domain>amazonaws.com</Domain>")
                    .append("<Endpoint><ServiceName>kinesisvideo</ServiceName><Http>false</Http><Https>true</Https>")
                    .append("<Hostname>127.0.0.1:").append(port).append("</Hostname></Endpoint></Region>\n");
        }
        xml.append("</Regions>\n</XmlFile>\n");
        Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves the handler over TLS at a free port of 127.0.0.1 with a fresh self-signed certificate
     * (made by the JDK's keytool, for IP 127.0.0.1), and makes this JVM's HttpsURLConnection trust
     * exactly that certificate. The caller stops the returned server. The default providers are used on
     * purpose: under Robolectric they are Conscrypt's, and a SunJSSE socket fails beside Conscrypt.
     */
    public static HttpsServer serveTls(HttpHandler handler) throws Exception {
        if (keyStore == null) {
            keyStore = makeKeyStore();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "stubserver".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return https;
    }

    private static KeyStore makeKeyStore() throws Exception {
        File store = File.createTempFile("kvs", ".p12");
        store.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "kvs", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "stubserver")
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "stubserver".toCharArray());
        }
        store.delete();
        return keyStore;
    }
}
