/*
 * Stands in for the app's HTTP server for runs and tests on this machine. It listens on
 * 127.0.0.1 only, keeps everything it is sent in memory and answers from what it stored.
 *
 * Calls (parameters come from the query string and from an application/x-www-form-urlencoded
 * body; body values win):
 *   POST /maps/putdata/   stores one row per post. Answer "OK\nResult stored." or, for a contest
 *                         post (one with "nick"), "<place>\n<text>" where place is the post's
 *                         place among the contest posts of the same strpackage, higher score first.
 *   POST /maps/history    ?guid=&strpackage=  HTML list of that guid's stored results.
 *   POST /maps/contest    ?guid=&strpackage=  HTML ranking of the contest posts, own rows marked.
 *   POST /maps/register   ?ver=1&lang=&appname=&apver=&code=  code is the e-mail, RSA/PKCS#1 v1.5
 *                         encrypted with src/main/assets/public.key and Base64-encoded. Answer a
 *                         new 9-digit ID, or "Eregistered" for an e-mail that has one (the ID
 *                         itself is not given out; the app asks for it and checks it with check=1).
 *                         With &check=1&sl9=: "correct" when sl9 is that e-mail's ID, else "wrong sl9".
 *
 * The private key matching public.key is stubs/server/hrvservice/private.pem (PKCS#8 PEM),
 * found relative to the working directory (or set -Dhrvservice.privateKey=<file>).
 */
package hrvservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;

public final class HrvServiceStub {

    /** Where the private key is looked for, relative to the working directory or a parent of it. */
    public static final String PRIVATE_KEY_PATH = "stubs/server/hrvservice/private.pem";

    private final HttpServer server;
    private final PrivateKey privateKey;
    private final SecureRandom random = new SecureRandom();

    /** One map per putdata post, in arrival order, holding exactly the fields sent. */
    private final List<Map<String, String>> posts = new ArrayList<>();
    /** e-mail (trimmed, lower case) to its 9-digit ID, in registration order. */
    private final Map<String, String> registrations = new LinkedHashMap<>();
    private final Set<String> issuedIds = new HashSet<>();

    private HrvServiceStub(int port) throws IOException {
        this.privateKey = loadPrivateKey();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks any free port. */
    public static HrvServiceStub start(int port) throws IOException {
        return new HrvServiceStub(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>", the value to use as the app's domain. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** Copies of the stored putdata rows, oldest first. */
    public synchronized List<Map<String, String>> posts() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> row : posts) {
            copy.add(new LinkedHashMap<>(row));
        }
        return copy;
    }

    /** Copy of the registered e-mails (trimmed, lower case) and their IDs. */
    public synchronized Map<String, String> registrations() {
        return new LinkedHashMap<>(registrations);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HrvServiceStub stub = start(port);
        System.out.println("HrvServiceStub listening on " + stub.url());
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String method = ex.getRequestMethod();
            if (!method.equals("POST") && !method.equals("GET")) {
                send(ex, 405, "text/plain", "method not allowed");
                return;
            }
            Map<String, String> params;
            try {
                params = readParams(ex);
            } catch (IllegalArgumentException e) {
                send(ex, 400, "text/plain", "bad parameters");
                return;
            }
            switch (path) {
                case "/maps/putdata":
                    if (!method.equals("POST")) {
                        send(ex, 405, "text/plain", "use POST");
                    } else if (params.isEmpty()) {
                        send(ex, 400, "text/plain", "no data");
                    } else {
                        send(ex, 200, "text/plain", putData(params));
                    }
                    break;
                case "/maps/history":
                    send(ex, 200, "text/html", history(params.get("guid"), params.get("strpackage")));
                    break;
                case "/maps/contest":
                    send(ex, 200, "text/html", contest(params.get("guid"), params.get("strpackage")));
                    break;
                case "/maps/register":
                    register(ex, params);
                    break;
                default:
                    send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "server error");
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> readParams(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (type == null || type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8).trim(), params);
        }
        return params;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!key.isEmpty()) {
                into.put(key, value);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ------------------------------------------------------------------ putdata

    private synchronized String putData(Map<String, String> params) {
        Map<String, String> row = new LinkedHashMap<>(params);
        posts.add(row);
        if (!row.containsKey("nick")) {
            return "OK\nResult stored.";
        }
        List<Map<String, String>> ranking = contestRows(row.get("strpackage"));
        long score = score(row);
        int place = 1;
        for (Map<String, String> other : ranking) {
            if (score(other) > score) {
                place++;
            }
        }
        return place + "\nYour score " + row.getOrDefault("score", "?") + " takes place " + place
                + " of " + ranking.size() + " in the contest.";
    }

    /** Contest posts (those with a nick) of one package, highest score first, earlier first on ties. */
    private List<Map<String, String>> contestRows(String strpackage) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : posts) {
            if (row.containsKey("nick") && samePackage(row, strpackage)) {
                rows.add(row);
            }
        }
        // stable sort keeps arrival order among equal scores
        rows.sort((a, b) -> Long.compare(score(b), score(a)));
        return rows;
    }

    private static boolean samePackage(Map<String, String> row, String strpackage) {
        return strpackage == null || strpackage.isEmpty() || strpackage.equals(row.get("strpackage"));
    }

    private static long score(Map<String, String> row) {
        try {
            return Long.parseLong(row.getOrDefault("score", "").trim());
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    // ------------------------------------------------------------------ HTML pages

    private synchronized String history(String guid, String strpackage) {
        StringBuilder html = new StringBuilder("<p><b>Your results</b></p>");
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> row : posts) {
            if (guid != null && guid.equals(row.get("guid")) && samePackage(row, strpackage)) {
                mine.add(row);
            }
        }
        if (mine.isEmpty()) {
            return html.append("<p>No results stored for this device yet.</p>").toString();
        }
        Collections.reverse(mine); // newest first
        html.append("<p>");
        for (Map<String, String> row : mine) {
            html.append("<b>").append(esc(date(row))).append("</b><br>");
            html.append("Heart rate ").append(esc(row.getOrDefault("pulse", "-")))
                .append(", mental stress ").append(esc(row.getOrDefault("smi", "-")))
                .append(", physical stress ").append(esc(row.getOrDefault("spi", "-")))
                .append(", relaxation ").append(esc(row.getOrDefault("rel", "-")))
                .append(", concentration ").append(esc(row.getOrDefault("con", "-")))
                .append(", SDNN ").append(esc(row.getOrDefault("SDNN", "-")));
            if (row.containsKey("sensor")) {
                html.append(", sensor ").append(esc(row.get("sensor")));
            }
            if (row.containsKey("nick")) {
                html.append(", <i>contest score ").append(esc(row.getOrDefault("score", "-"))).append("</i>");
            }
            html.append("<br><br>");
        }
        return html.append("</p>").toString();
    }

    private synchronized String contest(String guid, String strpackage) {
        StringBuilder html = new StringBuilder("<p><b>Contest ranking</b></p>");
        List<Map<String, String>> ranking = contestRows(strpackage);
        if (ranking.isEmpty()) {
            return html.append("<p>No contest results yet.</p>").toString();
        }
        html.append("<p>");
        int place = 0;
        long previous = 0;
        for (int i = 0; i < ranking.size(); i++) {
            Map<String, String> row = ranking.get(i);
            long score = score(row);
            if (i == 0 || score != previous) {
                place = i + 1; // equal scores share a place
            }
            previous = score;
            String line = place + ". " + esc(row.getOrDefault("nick", "")) + " - " + esc(row.getOrDefault("score", "-"));
            if (guid != null && guid.equals(row.get("guid"))) {
                html.append("<font color=\"#cc0000\"><b>").append(line).append(" (you)</b></font><br>");
            } else {
                html.append(line).append("<br>");
            }
        }
        return html.append("</p>").toString();
    }

    private static String date(Map<String, String> row) {
        try {
            long t = Long.parseLong(row.getOrDefault("time", "").trim());
            if (t < 100_000_000_000L) {
                t *= 1000; // seconds rather than milliseconds
            }
            int tz = 0;
            try {
                tz = Integer.parseInt(row.getOrDefault("tz", "0").trim());
            } catch (NumberFormatException ignored) {
                // UTC
            }
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            f.setTimeZone(new SimpleTimeZone(tz * 3_600_000, "tz"));
            return f.format(new Date(t));
        } catch (NumberFormatException e) {
            return row.getOrDefault("time", "-");
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ register

    private void register(HttpExchange ex, Map<String, String> params) throws IOException {
        String email;
        try {
            email = decryptEmail(params.get("code"));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            send(ex, 400, "text/plain", "bad code");
            return;
        }
        String answer;
        synchronized (this) {
            String id = registrations.get(email);
            if ("1".equals(params.get("check"))) {
                answer = id != null && id.equals(params.get("sl9")) ? "correct" : "wrong sl9";
            } else if (id == null) {
                id = newId();
                registrations.put(email, id);
                answer = id;
            } else {
                answer = "Eregistered";
            }
        }
        send(ex, 200, "text/plain", answer);
    }

    private String decryptEmail(String code) throws GeneralSecurityException {
        if (code == null || code.isEmpty()) {
            throw new IllegalArgumentException("no code");
        }
        // a '+' sent unencoded arrives as a space after form decoding
        byte[] encrypted = Base64.getDecoder().decode(code.trim().replace(' ', '+'));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        String email = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty()) {
            throw new IllegalArgumentException("empty e-mail");
        }
        return email;
    }

    /** A random, not yet issued 9-digit ID (100000000 to 999999999). */
    private String newId() {
        String id;
        do {
            id = Integer.toString(100_000_000 + random.nextInt(900_000_000));
        } while (!issuedIds.add(id));
        return id;
    }

    private static PrivateKey loadPrivateKey() throws IOException {
        Path file = findKeyFile();
        String text = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII);
        byte[] der;
        if (text.contains("-----BEGIN PRIVATE KEY-----")) {
            String b64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            der = Base64.getDecoder().decode(b64);
        } else {
            der = Files.readAllBytes(file); // PKCS#8 DER
        }
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (GeneralSecurityException e) {
            throw new IOException("not a PKCS#8 RSA private key: " + file, e);
        }
    }

    private static Path findKeyFile() throws IOException {
        String configured = System.getProperty("hrvservice.privateKey");
        if (configured != null && !configured.isEmpty()) {
            return Paths.get(configured);
        }
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve(PRIVATE_KEY_PATH);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        throw new IOException(PRIVATE_KEY_PATH + " not found from " + Paths.get("").toAbsolutePath());
    }
}
