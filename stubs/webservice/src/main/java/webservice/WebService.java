/*
 * Stand-in for the app's web service (see shared SERVICE.md): a plain HTTP server on 127.0.0.1:8765
 * (the system property "port" or the first argument sets another port) that does the work on its own
 * data in stubs/webservice/data. Run: mvn -q -f stubs/webservice/pom.xml compile exec:java
 *
 *   /ws/ua/{enc}                     user actions: PlanService first, then login-acl, login, oauthlogin,
 *                                    usersyncfromserver, versecard, mpssearch; any other action is logged
 *   /ws/bflist//1, /ws/bflist/{enc}/1, /ws/fdl/{file}   the file catalogue (Library)
 *   /ws/bp/..., /ws/sync/...         plans and sync (PlanService)
 *   /ws/dgv                          the golden verses of data/goldenverses.txt in turn
 *   /ws/vcard/...                    verse-card templates, thumbnails and cards (VerseCards)
 *   /login/{enc}                     e-mail login, registration and password request
 *   /s/make-surl-bplan.php?{enc}, /s/{code}   short links (kept in memory; /s/{code} answers the target text)
 *   /qr/{text}                       a PNG QR code of the (URL-decoded) text
 *
 * {enc} is the app's encoding: parameters joined by "\n", DES (key "YOUR_KEY"), Base64, then the Base64
 * text as lower-case hex.
 *
 * Files: data/files/catalog.txt lists "id|file|language"; type, key, title, language code and version
 * come from the file's own header line, read again on every request. The update URL of entry N is
 * "bfid:N" (what the app stores, shows as a QR code and sends back; /fdl/ also takes the file name).
 * A newer version: a file of the same name placed in stubs/webservice/target/newer/ takes the place of
 * the one in data/files/ (a test writes it there with a higher version in its header, and deletes it).
 *
 * Accounts: data/accounts.txt (uid|e-mail|password|name) and data/administrators.txt, read at start;
 * registrations and OAuth accounts are kept in memory.
 */
package webservice;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

public final class WebService {
    private static final Path DATA = findDataDir();
    private static int port = 8765;
    // lower-case e-mail -> {uid, e-mail, password, name}
    private static final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private static List<String> administrators = List.of();
    private static final List<String> shortLinks = new ArrayList<>();
    private static final AtomicInteger dgvTurn = new AtomicInteger();

    record Reply(int code, String type, byte[] body, String header, String value) {
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8765);
        for (String line : lines(DATA.resolve("accounts.txt"))) {
            String[] a = line.split("\\|");
            accounts.put(a[1].toLowerCase(), a);
        }
        administrators = lines(DATA.resolve("administrators.txt")).stream().map(String::toLowerCase).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WebService::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Web service stand-in on http://127.0.0.1:" + port + "/ with data " + DATA);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().toString();
        Reply r;
        try {
            r = route(ex.getRequestURI().getRawPath(), raw);
        } catch (IllegalArgumentException e) {
            r = text(400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "error: " + e);
        }
        System.out.println(ex.getRequestMethod() + " " + raw + " -> " + r.code());
        ex.getResponseHeaders().set("Content-Type", r.type());
        if (r.header() != null) ex.getResponseHeaders().set(r.header(), r.value());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    private static Reply route(String path, String raw) throws Exception {
        if (path.startsWith("/ws/ua/")) return text(200, userAction(path.substring(7)));
        if (path.startsWith("/ws/bflist/")) {
            String rest = path.substring(11);
            return json(Library.list(rest.substring(0, Math.max(0, rest.lastIndexOf('/')))));
        }
        if (path.startsWith("/ws/fdl/")) return Library.download(urlDecode(path.substring(8)));
        if (path.startsWith("/ws/bp/")) return orNotFound(PlanService.bp(path.substring(7)));
        if (path.startsWith("/ws/sync/")) return orNotFound(PlanService.sync(path.substring(9)));
        if (path.equals("/ws/dgv")) return text(200, goldenVerse());
        if (path.startsWith("/ws/vcard/")) return VerseCards.handle(path.substring(10));
        if (path.startsWith("/login/")) return json(login(path.substring(7)));
        if (path.equals("/s/make-surl-bplan.php")) return text(200, makeShortLink(raw.substring(raw.indexOf('?') + 1)));
        if (path.startsWith("/s/")) return orNotFound(shortLinkTarget(path.substring(3)));
        if (path.startsWith("/qr/") && path.length() > 4) return png(qrCode(urlDecode(raw.substring(4))));
        return text(404, "not found");
    }

    // --- user actions ---

    private static String userAction(String hex) throws IOException {
        // random, e-mail, version, password, platform, OS, device, action, token, value, "", random;
        // the value may hold line breaks itself, so it is everything between the token and the last two.
        String[] p = decode(hex).split("\n", -1);
        if (p.length < 12) throw new IllegalArgumentException("ua needs 12 parameters");
        String email = p[1].trim(), password = p[3], action = p[7];
        String value = String.join("\n", Arrays.copyOfRange(p, 9, p.length - 2));
        int uid = uidOf(email);
        String r = PlanService.ua(email, uid, action, value);
        if (r != null) return r;
        switch (action) {
            case "login-acl":
                return loginAcl(value.substring(value.indexOf(',') + 1).trim());
            case "login":
                // the app sends no password with its actions (it signs in through /login): only a wrong one fails
                String[] a = accounts.get(email.toLowerCase());
                return a != null && (password.isEmpty() || password.equals(a[2])) ? tokenOf(email) : "Guest";
            case "oauthlogin":
                // a sign-in service vouched for the e-mail: an unknown one becomes a new account
                if (!email.contains("@")) return "Guest";
                if (uid < 0) addAccount(email, "", email.substring(0, email.indexOf('@')));
                return tokenOf(email);
            case "usersyncfromserver":
                return uid > 0 ? tokenOf(email) : "Guest";
            case "versecard":
                return VerseCards.render(value);
            case "mpssearch":
                return Library.search(value);
            default:
                System.out.println("[ua] " + action + " <" + email + "> " + value);
                return "";
        }
    }

    private static String loginAcl(String email) {
        String[] a = accounts.get(email.toLowerCase());
        if (a == null) return new JSONObject().put("uid", "-1").toString();
        JSONObject acl = new JSONObject();
        if (administrators.contains(email.toLowerCase())) acl.put("administrator", 1);
        return new JSONObject().put("uid", a[0]).put("token", tokenOf(email)).put("acl", acl).toString();
    }

    /** uid of the account with this e-mail, -1 if there is none. */
    public static int uidOf(String email) {
        String[] a = email == null ? null : accounts.get(email.trim().toLowerCase());
        return a == null ? -1 : Integer.parseInt(a[0]);
    }

    // the same token for an account every time: "token-uid", as the app keeps it
    private static String tokenOf(String email) {
        return Integer.toHexString((email.toLowerCase() + "#token").hashCode()) + "-" + uidOf(email);
    }

    private static synchronized void addAccount(String email, String password, String name) {
        int uid = accounts.values().stream().mapToInt(a -> Integer.parseInt(a[0])).max().orElse(1000) + 1;
        accounts.put(email.toLowerCase(), new String[]{uid + "", email, password, name});
        System.out.println("[account] new " + email + " uid " + uid);
    }

    // --- e-mail login: random, {"c","e","p"}, expiry time, random ---

    private static String login(String hex) {
        JSONObject req = new JSONObject(decode(hex).split("\n")[1]);
        String email = req.optString("e").trim();
        String[] a = accounts.get(email.toLowerCase());
        JSONObject r = new JSONObject();
        switch (req.optString("c")) {
            case "api-login":
                if (a == null) return r.put("e", "-1").toString();
                if (!a[2].equals(req.optString("p"))) return r.put("e", "-2").toString();
                return r.put("u", Integer.parseInt(a[0])).put("n", a[3]).toString();
            case "api-regist":
                if (a != null) return r.put("e", "-3").toString();
                addAccount(email, req.optString("p"), email.split("@")[0]);
                return r.put("e", "2").toString();
            case "api-askpass":
                if (a == null) return r.put("e", "-1").toString();
                System.out.println("[mail] password of " + email + " sent");
                return r.put("e", "1").toString();
            default:
                return "{}";
        }
    }

    // --- golden verses, short links, QR codes ---

    private static String goldenVerse() {
        List<String> verses = lines(DATA.resolve("goldenverses.txt"));
        return verses.isEmpty() ? "" : verses.get(Math.floorMod(dgvTurn.getAndIncrement(), verses.size()));
    }

    private static synchronized String makeShortLink(String hex) {
        String target = decode(hex).trim();
        int i = shortLinks.indexOf(target);
        if (i < 0) {
            shortLinks.add(target);
            i = shortLinks.size() - 1;
        }
        return "http://localhost:" + port + "/s/" + Integer.toString(i + 1, 36);
    }

    private static synchronized String shortLinkTarget(String code) {
        try {
            return shortLinks.get(Integer.parseInt(code, 36) - 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] qrCode(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(m, "PNG", out);
        return out.toByteArray();
    }

    // --- the protocol's encoding ---

    public static String encode(String plain) {
        try {
            byte[] des = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(Base64.getEncoder().encode(des));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String decode(String hex) {
        try {
            byte[] base64 = HexFormat.of().parseHex(hex.trim());
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("YOUR_KEY".getBytes(StandardCharsets.UTF_8))));
        return c;
    }

    // --- helpers ---

    /** stubs/webservice/data, found beside target/classes, else from the project root or stubs/webservice. */
    public static Path dataDir() {
        return DATA;
    }

    private static Path findDataDir() {
        try {
            Path classes = Path.of(WebService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path d = classes.getParent().getParent().resolve("data");
            if (Files.isDirectory(d)) return d;
        } catch (Exception e) {
            // not run from target/classes
        }
        Path d = Path.of("stubs/webservice/data");
        return (Files.isDirectory(d) ? d : Path.of("data")).toAbsolutePath();
    }

    /** The lines of a data file without blanks and "#" comments. */
    static List<String> lines(Path file) {
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8).stream().map(String::trim)
                    .filter(l -> !l.isEmpty() && !l.startsWith("#")).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String urlDecode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null, null);
    }

    static Reply json(String s) {
        return new Reply(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null, null);
    }

    static Reply png(byte[] b) {
        return new Reply(200, "image/png", b, null, null);
    }

    // an HTML page (the schedule page) or JSON is marked as such, any other text as plain text
    static Reply orNotFound(String s) {
        if (s == null) return text(404, "not found");
        String type = s.startsWith("<") ? "text/html" : s.startsWith("{") || s.startsWith("[") ? "application/json" : "text/plain";
        return new Reply(200, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null, null);
    }
}
