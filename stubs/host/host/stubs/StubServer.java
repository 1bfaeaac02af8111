// Stands in for the web servers the app calls (their host names map to 127.0.0.1 in stubs/hosts):
// one small HTTP server on 127.0.0.1:80 (and 443, through Port443) that answers by Host header and
// path. At this stage the user service (lyrics.example: temporary ids, sign-in check) and account sign-up
// (accounts.example), keeping the users in memory. Later endpoints register with route().
package host.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {

    /**
     * One endpoint: the request's query and form parameters in (and its headers, as "header:name"
     * in lower case), the reply body out; an image/* reply carries its bytes as ISO-8859-1 chars.
     */
    public interface Endpoint {
        String serve(Map<String, String> params) throws IOException;
    }

    private static final int MAX_BODY = 64 * 1024;
    private static final Map<String, Endpoint> ROUTES = new ConcurrentHashMap<>();
    private static final Map<String, String> TYPES = new ConcurrentHashMap<>();

    /** Registered accounts: email -> {password, handle, uuid}. */
    private static final Map<String, String[]> USERS = new ConcurrentHashMap<>();
    private static final AtomicInteger TEMP_IDS = new AtomicInteger(1000);

    /** Hosts whose stand-in takes the whole exchange (method, headers, bytes, status). */
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();

    private static HttpServer sServer;
    private static ExecutorService sThreads;

    private StubServer() {}

    /** Adds (or replaces) the endpoint for "host path", e.g. route("lyrics.example", "/a/b", "text/xml", ...). */
    public static void route(String host, String path, String contentType, Endpoint endpoint) {
        ROUTES.put(host + " " + path, endpoint);
        TYPES.put(host + " " + path, contentType);
    }

    /** Hands every request for this host to the handler, which answers it in full. */
    public static void route(String host, HttpHandler handler) {
        HOSTS.put(host, handler);
    }

    static {
        SongIdService.install();
        SongFiles.install();
        VideoSearchService.install();
        RadioDirectory.install();
        StatusService.install();
        ReportService.install();
        CommunityService.install();
        SongInfoService.install();
        CarrierPortal.install();
        StartNotices.install();
        route("lyrics.example", "/app/services/getNewUniqueUserId", "text/plain",
                p -> "twtemp~" + TEMP_IDS.incrementAndGet());
        route("lyrics.example", "/app/services/appVerifyUserXML", "text/xml", p -> {
            String[] user = USERS.get(String.valueOf(p.get("email")).toLowerCase());
            boolean ok = user != null && user[0].equals(p.get("password"));
            return "<response success=\"" + ok + "\" uuid=\"" + (ok ? user[2] : "") + "\"/>";
        });
        route("accounts.example", "/services/addEditUserXML", "text/xml", p -> {
            String email = p.get("email"), handle = p.get("handle"), pass = p.get("pass");
            String error = null;
            if (email == null || email.isEmpty() || handle == null || handle.isEmpty() || pass == null || pass.isEmpty()) {
                error = "Email, user name and password are required.";
            } else if (USERS.containsKey(email.toLowerCase())) {
                error = "An account with this email already exists.";
            } else {
                for (String[] u : USERS.values()) if (u[1].equalsIgnoreCase(handle)) error = "This user name is taken.";
            }
            if (error == null) {
                USERS.put(email.toLowerCase(), new String[] {pass, handle, UUID.randomUUID().toString()});
            }
            return "<response success=\"" + (error == null) + "\">" + (error == null ? "Account created." : error) + "</response>";
        });
    }

    /** Text put in an XML element or attribute. */
    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The data lines of a stand-in's file (UTF-8), without blank lines and # comments. */
    static List<String> lines(File file) {
        List<String> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) out.add(line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** The handle of the registered account with this uuid, or null (for stand-ins serving a user's data). */
    static String handleOf(String uuid) {
        for (String[] u : USERS.values()) if (u[2].equals(uuid)) return u[1];
        return null;
    }

    /** Whether the user service knows this user: a registered e-mail or a temporary id it gave out. */
    static boolean knowsUser(String name) {
        if (name == null) return false;
        if (USERS.containsKey(name.toLowerCase())) return true;
        try {
            int n = Integer.parseInt(name.replaceFirst("^twtemp~", ""));
            return name.startsWith("twtemp~") && n > 1000 && n <= TEMP_IDS.get();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Starts listening on ports 80 and 443 of the loopback address that stubs/hosts gives the app's
     * hosts (127.0.0.1 there; four daemon threads). Repeated calls do nothing.
     */
    public static synchronized void start() throws IOException {
        if (sServer != null) return;
        LyricsService.install(); // each start: the data file again, no uploads of earlier runs
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("lyrics.example"), 80), 16);
        sThreads = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        sServer.setExecutor(sThreads);
        sServer.createContext("/", StubServer::handle);
        sServer.start();
        Port443.start(sServer.getAddress().getAddress()); // https, and plain http to port 443
    }

    /** Stops the server and forgets the users it was told about. */
    public static synchronized void stop() {
        if (sServer == null) return;
        sServer.stop(0);
        Port443.stop();
        sThreads.shutdownNow();
        sServer = null;
        USERS.clear();
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String key = host + " " + x.getRequestURI().getPath();
            if (HOSTS.containsKey(host)) {
                HOSTS.get(host).handle(x);
                return;
            }
            Endpoint e = ROUTES.get(key);
            Map<String, String> params = new HashMap<>();
            parse(x.getRequestURI().getRawQuery(), params);
            parse(new String(readBody(x.getRequestBody()), StandardCharsets.UTF_8), params);
            x.getRequestHeaders().forEach((name, values) -> params.put("header:" + name.toLowerCase(), values.get(0)));
            boolean image = e != null && TYPES.get(key).startsWith("image/");
            byte[] body = (e == null ? "no such page: " + key : e.serve(params))
                    .getBytes(image ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", (e == null ? "text/plain" : TYPES.get(key)) + (image ? "" : "; charset=utf-8"));
            x.sendResponseHeaders(e == null ? 404 : 200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        } finally {
            x.close();
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0 && b.size() < MAX_BODY; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static void parse(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }
}
