/*
 * Stand-in for the SDK maker's servers, which can't be had here: the account, billing,
 * server-list, config and log API (api.service.example) and the IP-info server
 * (stats.service.example), and the app's download site (downloads.service.example: the version
 * file and the APK it names, behind a redirect). It is an HTTPS proxy on this machine for every *.service.example host
 * (okhttp3 mockwebserver in tunnel mode), keeps its state in memory and takes its data from
 * stubs/server/data. Billing always answers unpaid unless a test itself marks a client paid.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class ApiStandIn extends Dispatcher {
    private static final String CERTIFICATE_PROPERTY = "apistandin.certificate";
    private static ApiStandIn running;

    private final File dataDir = new File(System.getProperty("stubs.dir", "stubs"), "server/data");
    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> failingPaths = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, MockResponse> fixedAnswers = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> clients = new LinkedHashMap<>();
    private final Set<String> paidClients = new HashSet<>();
    private final Map<String, List<String>> logs = new HashMap<>();
    private final Map<String, String> tlsCryptKeys = new HashMap<>();
    private String apiKey;
    private JsonArray premiumServers;
    private JsonArray freeServers;
    private long lastUpdate;
    private int nextProductId = 1000;

    /**
     * The stand-in of this class loader, started once with its data loaded afresh; every
     * *.service.example host then leads to it.
     */
    public static synchronized ApiStandIn start() throws IOException {
        if (running == null) {
            running = new ApiStandIn();
            running.server.useHttps(serverCertificates().sslSocketFactory(), true);
            running.server.setDispatcher(running);
            running.server.start(0);
        }
        running.reset();
        final InetSocketAddress proxy = new InetSocketAddress("127.0.0.1", running.server.getPort());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getHost() != null && uri.getHost().endsWith(".service.example")) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy));
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return running;
    }

    /**
     * One certificate authority for the whole JVM, since the platform's trust is read once: the
     * server's certificate is kept in a system property, and the authority in the trust store
     * that the system properties name.
     */
    private static HandshakeCertificates serverCertificates() throws IOException {
        String pem = System.getProperty(CERTIFICATE_PROPERTY);
        HeldCertificate certificate;
        if (pem != null) {
            certificate = HeldCertificate.decode(pem);
        } else {
            HeldCertificate authority = new HeldCertificate.Builder().certificateAuthority(0).build();
            certificate = new HeldCertificate.Builder().addSubjectAlternativeName("*.service.example")
                    .signedBy(authority).build();
            File trustStore = File.createTempFile("standin-trust", ".p12");
            trustStore.deleteOnExit();
            try (OutputStream out = new FileOutputStream(trustStore)) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setCertificateEntry("standin", authority.certificate());
                store.store(out, "standin".toCharArray());
            } catch (Exception e) {
                throw new IOException(e);
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty(CERTIFICATE_PROPERTY, certificate.certificatePem() + certificate.privateKeyPkcs8Pem());
        }
        return new HandshakeCertificates.Builder().heldCertificate(certificate).build();
    }

    /** Back to the data files: the clients, the lists and their time; logs and records cleared. */
    public synchronized void reset() throws IOException {
        JsonObject accounts = readJson("accounts.json").getAsJsonObject();
        apiKey = accounts.get("apikey").getAsString();
        clients.clear();
        paidClients.clear();
        for (JsonElement element : accounts.getAsJsonArray("clients")) {
            JsonObject client = element.getAsJsonObject();
            String email = client.get("email").getAsString();
            clients.put(email, client);
        }
        premiumServers = readJson("serverlist.json").getAsJsonArray();
        freeServers = readJson("freevpn_serverlist.json").getAsJsonArray();
        lastUpdate = Math.max(lastUpdate + 1, System.currentTimeMillis() / 1000L);
        logs.clear();
        requests.clear();
        failingPaths.clear();
        fixedAnswers.clear();
    }

    private JsonElement readJson(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    /* ---- What a test itself may do ---- */

    public String apiKey() {
        return apiKey;
    }

    /** Hosts and paths of the requests served, "host/path", in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Requests to this path (no leading slash) fail: over HTTP/2 they lose their connection. */
    public void failPath(String path) {
        failingPaths.add(path);
    }

    /** Requests to this path get this answer, as from a server that refuses them or is down. */
    public void answerPath(String path, MockResponse answer) {
        fixedAnswers.put(path, answer);
    }

    /** As if the client paid: the next UpgradeProduct goes through. */
    public synchronized void markPaid(String email) {
        paidClients.add(email);
    }

    /** Replaces a server list; the lists' time moves on. */
    public synchronized void setServerList(boolean premium, String json) {
        if (premium) {
            premiumServers = JsonParser.parseString(json).getAsJsonArray();
        } else {
            freeServers = JsonParser.parseString(json).getAsJsonArray();
        }
        lastUpdate = Math.max(lastUpdate + 1, System.currentTimeMillis() / 1000L);
    }

    public synchronized String clientPassword(String email) {
        return clients.containsKey(email) ? clients.get(email).get("password").getAsString() : null;
    }

    public synchronized boolean hasClient(String email) {
        return clients.containsKey(email);
    }

    public synchronized List<String> logs(String email) {
        return new ArrayList<>(logs.getOrDefault(email, Collections.emptyList()));
    }

    /* ---- Serving ---- */

    @Override
    public MockResponse peek() {
        // Dispatcher's own peek gives KEEP_OPEN; in tunnel mode MockWebServer ends the tunnel and
        // starts TLS after the first request whose peeked policy is UPGRADE_TO_SSL_AT_END, which
        // here is the first one, the CONNECT.
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().substring(1);
        // HTTP/2 names the host in :authority, HTTP/1.1 in Host.
        String host = request.getHeader(":authority") != null ? request.getHeader(":authority") : request.getHeader("Host");
        host = host.replaceFirst(":\\d+$", "");
        requests.add(host + "/" + path);
        if (failingPaths.contains(path)) {
            // Java's own HTTP/1.1 client resends a request whose connection drops before any
            // answer, without end, so it gets a server error instead.
            return request.getHeader(":authority") != null
                    ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                    : new MockResponse().setResponseCode(503);
        }
        if (fixedAnswers.containsKey(path)) {
            return fixedAnswers.get(path);
        }
        try {
            synchronized (this) {
                if ("stats.service.example".equals(host)) {
                    return bandwidth(path.substring(path.lastIndexOf('/') + 1));
                }
                Map<String, String> form = form(request.getBody().readUtf8());
                switch (path) {
                    case "publicApi/v1/packages":
                        return login(form.get("email"), form.get("password"));
                    case "panel/RAPI.php":
                        return rapi(form);
                    case "publicApi/v1/save_log":
                        logs.computeIfAbsent(form.get("client_email"), k -> new ArrayList<>()).add(form.get("data"));
                        return json(result("success", null));
                    case "serverlist/":
                        return json(premiumServers);
                    case "freevpn_serverlist/v3/":
                        return json(freeServers);
                    case "serverlist/timestamp-ip.php":
                        JsonObject time = new JsonObject();
                        time.addProperty("last_update", lastUpdate);
                        return json(time);
                    case "config/openvpn-android.tpl":
                        return file("openvpn-android.tpl");
                    case "panel/tlscrypt.php":
                        return new MockResponse().setBody(tlsCrypt(url.queryParameter("ip")));
                    case "simplevpn/version.txt":
                        return file("version.txt");
                    case "simplevpn/latest.apk":
                        return new MockResponse().setResponseCode(302)
                                .setHeader("Location", "https://" + host + "/files/simplevpn.apk");
                    case "files/simplevpn.apk":
                        return file("simplevpn.apk");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private MockResponse file(String name) throws IOException {
        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(new File(dataDir, name).toPath())));
    }

    private MockResponse login(String email, String password) {
        if (email == null || password == null || !password.equals(clientPassword(email))) {
            return json(result("error", "Email or password is wrong"));
        }
        JsonObject products = new JsonObject();
        products.add("product", clients.get(email).getAsJsonArray("products").deepCopy());
        JsonObject answer = result("success", null);
        answer.addProperty("debug", "off");
        answer.add("products", products);
        return json(answer);
    }

    private MockResponse rapi(Map<String, String> form) {
        if (!apiKey.equals(form.get("apikey"))) {
            return json(result("error", "Invalid API key"));
        }
        String email = form.get("email");
        JsonObject client = email == null ? null : clients.get(email);
        String action = String.valueOf(form.get("modact"));
        if (!"AddClient".equals(action) && client == null) {
            return json(result("error", "Client not found"));
        }
        switch (action) {
            case "AddClient":
                if (email == null || form.get("password") == null || client != null) {
                    return json(result("error", email == null ? "Email is missing" : "Email is already registered"));
                }
                addClient(email, form.get("password"), form.get("country"));
                return json(result("success", null));
            case "CloseClient":
                clients.remove(email);
                return json(result("success", null));
            case "ResetPassword":
                // The answer's message speaks of sending, but nothing is sent here: the new
                // password, 12 hex digits, is only kept in this in-memory client record, where
                // clientPassword and a later login find it.
                client.addProperty("password", secret(6));
                return json(result("success", "A new password was sent to " + email));
            case "UpgradeProduct":
                if (!paidClients.contains(email)) {
                    return json(result("error", "No payment received for this client"));
                }
                JsonObject product = client.getAsJsonArray("products").get(0).getAsJsonObject();
                product.addProperty("name", form.getOrDefault("type", "Premium"));
                product.addProperty("billingcycle", "Annually");
                product.addProperty("status", "Active");
                return json(result("success", null));
            default:
                return json(result("error", "Unknown action " + action));
        }
    }

    private void addClient(String email, String password, String country) {
        long expiry = System.currentTimeMillis() / 1000L + 7 * 24 * 3600;
        JsonObject product = new JsonObject();
        product.addProperty("id", nextProductId++);
        product.addProperty("name", "Free VPN");
        product.addProperty("billingcycle", "Free Account");
        product.addProperty("status", "Active");
        product.addProperty("username", "vpn" + secret(4));
        product.addProperty("password", secret(8));
        product.addProperty("nextduedate", date(expiry));
        product.addProperty("expired_ts", expiry);
        JsonArray products = new JsonArray();
        products.add(product);
        JsonObject client = new JsonObject();
        client.addProperty("email", email);
        client.addProperty("country", country);
        client.add("products", products);
        client.addProperty("password", password);
        clients.put(email, client);
    }

    private MockResponse bandwidth(String ip) {
        JsonArray answer = new JsonArray();
        for (JsonArray list : new JsonArray[]{premiumServers, freeServers}) {
            for (JsonElement server : list) {
                if (ip.equals(server.getAsJsonObject().get("ip").getAsString())) {
                    JsonObject entry = new JsonObject();
                    entry.add("bw", server.getAsJsonObject().get("bw"));
                    answer.add(entry);
                    return json(answer);
                }
            }
        }
        return json(answer);
    }

    private String tlsCrypt(String ip) {
        String key = tlsCryptKeys.computeIfAbsent(String.valueOf(ip), k -> secret(128));
        StringBuilder block = new StringBuilder("<tls-crypt>\n-----BEGIN OpenVPN Static key V1-----\n");
        for (int i = 0; i < key.length(); i += 32) {
            block.append(key, i, i + 32).append('\n');
        }
        return block.append("-----END OpenVPN Static key V1-----\n</tls-crypt>\n").toString();
    }

    /** byteCount random bytes as hex. */
    private String secret(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String date(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000L));
    }

    private static JsonObject result(String result, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        if (message != null) {
            answer.addProperty("message", message);
        }
        return answer;
    }

    private static MockResponse json(JsonElement body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new Gson().toJson(body));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
