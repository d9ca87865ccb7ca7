/*
 * Replacement practice backend: a stand-in for the practice server the app talks to, which can't
 * be had. It runs on the JDK's com.sun.net.httpserver, keeps everything it is sent in memory and
 * answers from that and from its seed data (seed.xml beside this file):
 * - http://127.0.0.1:8089/ is api_base_url: OAuth tokens, account, kids, mobiles, messages, chat,
 *   settings, logbooks, contracts, doctors, crypto keys, studies, news, therapy notifications,
 *   video consultation, and the files it hands out (chat documents, attachments, contracts);
 * - https://localhost:8443/ is url_base and lzd_server_api_url: the LZD server and the legacy
 *   calls, with a TEST certificate (server.p12 beside this file, password "backend-test", issued
 *   by the test CA in src/main/assets/ca_cert.pem);
 * - /admin/... on the http port plays the practice's side for tests and runs (see main's text).
 * Start: java -cp target/classes backend.BackendServer (after mvn -B compile), from the project
 * root; tests use backend.TestBackend.start(). Both ports bind to 127.0.0.1 only.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import backend.Store.Chat;
import backend.Store.Form;
import backend.Store.Item;
import backend.Store.Journal;
import backend.Store.Key;
import backend.Store.Kid;
import backend.Store.Notification;
import backend.Store.Statement;
import backend.Store.User;

public class BackendServer implements AutoCloseable {
    static final String P = "patient_api/v1/";
    static final String CHAT_DATE = "yyyy-MM-dd'T'HH:mm:ssZ", JOURNAL_DATE = "yyyy-MM-dd HH:mm:ss Z", CRYPTO_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final char[] KEYSTORE_PASSWORD = "backend-test".toCharArray();
    /** The account fields the app may write (the others are the practice's). */
    private static final List<String> PATIENT_INPUT = Arrays.asList("first-name", "last-name", "mobile", "formatted-birthday",
            "kids-relation", "insurance", "insurance-number", "sex", "due-date", "properties");
    private static final List<String> KID_INPUT = Arrays.asList("first-name", "last-name", "birthday", "insurance",
            "insurance-number", "sex", "patient-relation", "properties", "due-date");
    private static final Pattern LZD = Pattern.compile("api/v\\d+/praxis_app/([^/]+)/(confirm|range|ltd_entry\\.json)");

    public final Store store;
    /** Every request received, oldest first (the last 2000). */
    public final List<Req> requests = Collections.synchronizedList(new ArrayList<>());
    /** Lifetime of new access tokens (-Dbackend.tokenSeconds, default 600). */
    public long tokenSeconds = Long.getLong("backend.tokenSeconds", 600);
    public final String baseUrl;
    private final HttpServer http;
    private final HttpsServer https;
    private int failCode, failTimes;
    private String failMessage = "", failPath = "";

    /** One request as received: path without the leading slash, parameters from query and body. */
    public static class Req {
        public final String method, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, Part> files = new LinkedHashMap<>();
        public Object json;
        String auth = "", arg = "";

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String p(String name) {
            return params.getOrDefault(name, "");
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + (json != null ? " " + Json.write(json) : "");
        }
    }

    /** A file part of a multipart request. */
    public static class Part {
        public final String filename, type;
        public final byte[] data;

        Part(String filename, String type, byte[] data) {
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    static class Res {
        final int code;
        final String type;
        final byte[] body;

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Replacement backend on http://127.0.0.1:8089/ and https://localhost:8443/\n"
                + "Practice side (POST, parameters as form or query; email defaults to the seed patient):\n"
                + "  /admin/chat email text [encrypted=true] [filename]   doctor's chat reply\n"
                + "  /admin/notification email name content [type confirmable confirm_text kid appointment appointment_id attachment]\n"
                + "  /admin/news title content [image]    /admin/call email room    /admin/lzd token password from to\n"
                + "  /admin/therapy email treatment_id text   a therapy notification\n"
                + "  /admin/expire [email]   /admin/fail code [message times path]   /admin/reset   GET /admin/mails");
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts on 127.0.0.1:8089 and localhost:8443 with the files in -Dbackend.dir (default stubs/backend). */
    public static BackendServer start() throws Exception {
        return new BackendServer(new File(System.getProperty("backend.dir", "stubs/backend")), 8089, 8443);
    }

    BackendServer(File dir, int port, int tlsPort) throws Exception {
        store = new Store(new File(dir, "seed.xml"));
        baseUrl = "http://127.0.0.1:" + port + "/";
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        InetAddress local = InetAddress.getByName("127.0.0.1");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpServer.create(new InetSocketAddress(local, port), 50);
        https = HttpsServer.create(new InetSocketAddress(local, tlsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", ex -> handle(ex, false));
        https.createContext("/", ex -> handle(ex, true));
        http.setExecutor(pool);
        https.setExecutor(pool);
        http.start();
        try {
            https.start();
        } catch (RuntimeException e) {
            http.stop(0);
            throw e;
        }
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
    }

    // ----- the practice's side (admin hooks call these too) -----

    public User user(String emailOrId) {
        synchronized (store) {
            if (emailOrId == null || emailOrId.isEmpty()) return store.users.isEmpty() ? null : store.users.get(0);
            return store.user(emailOrId);
        }
    }

    /** Back to the seed data: forgets what was sent, the tokens and any pending failure. */
    public void reset() throws Exception {
        synchronized (store) {
            store.reset();
            failTimes = 0;
            requests.clear();
        }
    }

    /** The next requests whose path starts with pathPrefix ("" = any API request) get this error. */
    public void fail(int code, String message, int times, String pathPrefix) {
        synchronized (store) {
            failCode = code;
            failMessage = message;
            failTimes = times;
            failPath = pathPrefix;
        }
    }

    /** A new message from the practice to the user (kid may be null). */
    public Notification notify(User u, Kid kid, String name, String content) {
        synchronized (store) {
            Notification n = new Notification();
            n.id = store.nextId();
            n.kid = kid;
            n.name = name;
            n.content = content;
            u.notifications.add(n);
            return n;
        }
    }

    /** A new therapy notification from the practice about one of the user's treatments. */
    public void therapy(User u, String treatmentId, String text) {
        synchronized (store) {
            Map<String, String> therapy = new LinkedHashMap<>();
            therapy.put("treatment_id", treatmentId);
            therapy.put("date", Store.berlin(new Date()));
            therapy.put("text", text);
            u.therapies.add(0, therapy);
        }
    }

    /**
     * The doctor's chat reply; with a filename it is a document (a PDF of the text for ".pdf").
     * Encrypted, it uses the newest key bundle shared by the patient and the doctor, whose wrapped
     * key the doctor's private key (seed) opens; IllegalStateException when there is none.
     */
    public Chat doctorReply(User u, String text, String filename, boolean encrypted) throws GeneralSecurityException {
        synchronized (store) {
            Chat c = new Chat();
            c.id = store.nextId();
            c.author = u.doctor;
            c.content = filename.isEmpty() ? text : "";
            byte[] file = filename.endsWith(".pdf") ? Pdf.make(text) : text.getBytes(StandardCharsets.UTF_8);
            c.filename = filename;
            if (encrypted) {
                Key doctorKey = store.currentKey("User", u.doctor);
                Store.Bundle b = doctorKey == null || doctorKey.privateKey == null ? null
                        : store.latestBundle(u, doctorKey, store.currentKey("Patient", u.id));
                if (b == null) throw new IllegalStateException("no key bundle shared by patient and doctor");
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                rsa.init(Cipher.DECRYPT_MODE, doctorKey.privateKey);
                byte[] key = rsa.doFinal(hex(b.wrapped.get(doctorKey.id)[0]));
                c.bundle = String.valueOf(b.id);
                if (!c.content.isEmpty()) c.content = Base64.getEncoder().encodeToString(aes(key, c.content.getBytes(StandardCharsets.UTF_8)));
                if (!filename.isEmpty()) {
                    c.filename = Base64.getEncoder().encodeToString(aes(key, filename.getBytes(StandardCharsets.UTF_8)));
                    file = aes(key, file);
                }
            }
            if (!filename.isEmpty()) {
                // stored under the name as sent (encrypted when the reply is), as the patient's uploads are
                c.filepath = "files/chats/" + c.id + "/" + safe(c.filename);
                store.files.put(c.filepath, new Store.Blob(encrypted ? "application/octet-stream" : filename.endsWith(".pdf") ? "application/pdf" : "text/plain", file));
            }
            // answering, the doctor has read the patient's messages
            for (Chat p : u.chats) if (p.author.equals(u.id) && p.readAt.isEmpty()) p.readAt = Store.berlin(new Date());
            u.chats.add(c);
            return c;
        }
    }

    private Res admin(Req r) throws Exception {
        User u = user(r.p("email"));
        if (u == null && (!r.p("email").isEmpty() || !r.path.matches("admin/(reset|fail|news|lzd|mails|expire)"))) return error(404, "Unbekannter Patient");
        switch (r.path) {
            case "admin/reset":
                reset();
                return xml(200, "<reset/>");
            case "admin/chat":
                try {
                    Chat c = doctorReply(u, r.p("text"), r.p("filename"), r.p("encrypted").equals("true"));
                    return xml(201, "<chat>" + el("id", c.id) + el("key_bundle_id", c.bundle) + "</chat>");
                } catch (IllegalStateException e) {
                    return error(409, e.getMessage());
                }
            case "admin/notification":
                Notification n = notify(u, u.kid(r.p("kid")), r.p("name"), r.p("content"));
                n.type = r.p("type");
                n.confirmable = r.p("confirmable").matches("1|true");
                n.confirmText = r.p("confirm_text");
                n.appointment = parseBerlin(r.p("appointment"));
                n.appointmentId = r.p("appointment_id");
                if (!r.p("attachment").isEmpty()) store.attach(n, r.p("attachment"), r.p("content"));
                return xml(201, "<notification>" + el("id", n.id) + "</notification>");
            case "admin/news":
                Map<String, String> item = new LinkedHashMap<>();
                item.put("id", String.valueOf(store.nextId()));
                item.put("title", r.p("title"));
                item.put("date", Store.berlin(new Date()));
                item.put("image", r.p("image"));
                item.put("content", r.p("content"));
                store.news.add(item);
                return xml(201, "<item>" + el("id", item.get("id")) + "</item>");
            case "admin/therapy":
                therapy(u, r.p("treatment_id"), r.p("text"));
                return xml(201, "<therapy_notification>" + el("treatment_id", r.p("treatment_id")) + "</therapy_notification>");
            case "admin/call":
                u.room = r.p("room");
                return xml(200, "<call>" + el("room", u.room) + "</call>");
            case "admin/lzd":
                Store.Lzd l = new Store.Lzd();
                l.token = r.p("token");
                l.password = r.p("password");
                l.from.add(r.p("from"));
                l.to.add(r.p("to"));
                store.lzd.put(l.token, l);
                return xml(201, "<lzd>" + el("token", l.token) + "</lzd>");
            case "admin/expire":
                store.expireTokens(r.p("email").isEmpty() ? null : u);
                return xml(200, "<expired/>");
            case "admin/fail":
                fail(Integer.parseInt(r.p("code")), r.p("message"), r.p("times").isEmpty() ? 1 : Integer.parseInt(r.p("times")), r.p("path"));
                return xml(200, "<fail>" + el("code", failCode) + el("times", failTimes) + "</fail>");
            case "admin/mails":
                StringBuilder x = new StringBuilder("<mails>");
                for (String[] m : store.mails) x.append("<mail>").append(el("to", m[0])).append(el("subject", m[1])).append(el("text", m[2])).append("</mail>");
                return xml(200, x + "</mails>");
            default:
                return error(404, "Unbekannte Admin-Anfrage");
        }
    }

    // ----- http plumbing -----

    private void handle(HttpExchange ex, boolean tls) throws IOException {
        Res res;
        try {
            Req r = parse(ex);
            requests.add(r);
            if (requests.size() > 2000) requests.remove(0);
            synchronized (store) {
                res = tls ? secure(r) : api(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        boolean empty = res.body.length == 0 || res.code == 204;
        ex.sendResponseHeaders(res.code, empty ? -1 : res.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(res.body);
            }
        }
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8");
        Req r = new Req(ex.getRequestMethod().toUpperCase(), path.replaceAll("^/+", "").trim());
        form(r.params, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(r.params, new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/form-data")) {
            multipart(r, body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else if (body.length > 0) {
            r.json = Json.parse(new String(body, StandardCharsets.UTF_8));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        r.auth = auth == null ? "" : auth;
        return r;
    }

    /** Form encoding; both "+" and "%20" stand for a space. Repeated keys: the last one wins. */
    private static void form(Map<String, String> into, String text) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void multipart(Req r, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = find(headers, "[; ]name=\"([^\"]*)\""), filename = find(headers, "filename=\"([^\"]*)\"");
            if (filename == null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            } else {
                String type = find(headers, "(?i)content-type:\\s*(\\S+)");
                r.files.put(name, new Part(filename, type == null ? "application/octet-stream" : type, data));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** Matches method and path; a "*" segment matches any one segment, kept in r.arg. */
    private static boolean on(Req r, String method, String pattern) {
        String[] want = pattern.split("/"), got = r.path.split("/");
        if (!r.method.equals(method) || want.length != got.length) return false;
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) r.arg = got[i];
            else if (!want[i].equals(got[i])) return false;
        }
        return true;
    }

    static Res xml(int code, String body) {
        return new Res(code, "application/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static Res json(int code, Object value) {
        return new Res(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Res text(int code, String type, String body) {
        return new Res(code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The XML error element, its code the HTTP status. */
    static Res error(int code, String message) {
        return error(code, code, message);
    }

    static Res error(int status, int code, String message) {
        return xml(status, "<error>" + el("code", code) + el("message", message) + "</error>");
    }

    static String el(String name, Object value) {
        String v = value == null ? "" : String.valueOf(value);
        return "<" + name + ">" + v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static String attr(String name, Object value) {
        return " " + name + "=\"" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
                .replace("\n", "&#10;") + "\"";
    }

    private static boolean basic(Req r, String loginColonPassword) {
        return r.auth.equals("Basic " + Base64.getEncoder().encodeToString(loginColonPassword.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** IV (12 bytes) followed by AES-GCM ciphertext, as the app's Base64Codec writes it. */
    static byte[] aes(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        Store.RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(data);
        byte[] out = Arrays.copyOf(iv, iv.length + ct.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return out;
    }

    private static String safe(String filename) {
        String s = filename.replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() ? "document" : s;
    }

    private static Date parseBerlin(String text) {
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm");
            f.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Berlin"));
            return text.isEmpty() ? null : f.parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static boolean bool(Object node, String key) {
        return Boolean.TRUE.equals(Json.get(node, key)) || "true".equals(Json.str(node, key));
    }

    // ----- api_base_url -----

    private Res api(Req r) throws Exception {
        if (r.path.startsWith("admin/")) return admin(r);
        Store.Blob file = store.files.get(r.path);
        if (r.method.equals("GET") && file != null) return new Res(200, file.type, file.data);
        if (on(r, "GET", "confirmations/*")) {
            return store.confirm(r.arg) ? text(200, "text/html", "<html><body>E-Mail-Adresse bestätigt.</body></html>")
                    : text(404, "text/html", "<html><body>Der Link ist ungültig.</body></html>");
        }
        if (failTimes > 0 && r.path.startsWith(failPath)) {
            failTimes--;
            return error(failCode, failMessage);
        }
        if (on(r, "POST", P + "oauth/token")) return token(r);
        if (on(r, "POST", P + "patients")) return register(r);
        if (on(r, "GET", P + "doctors")) {
            StringBuilder x = new StringBuilder("<doctors>");
            for (Store.Doctor d : store.doctors) if (r.p("doctor_type").isEmpty() || r.p("doctor_type").equals(d.type)) x.append(d.xml);
            return xml(200, x + "</doctors>");
        }
        if (on(r, "GET", P + "doctors/*")) {
            Store.Doctor d = store.doctor(r.arg);
            return d == null ? error(404, "Praxis unbekannt") : xml(200, d.xml);
        }
        if (on(r, "POST", "patients/create_account.xml") || on(r, "POST", "qr.xml")) return legacy(r, r.p("id").isEmpty() ? r.p("patient_id") : r.p("id"));
        if (r.path.startsWith("form_templates/") || r.path.startsWith("form_contents")) return legacyForms(r);
        User u = r.auth.startsWith("Bearer ") ? store.bearer(r.auth.substring(7).trim()) : null;
        if (u == null) return error(401, "Bitte melden Sie sich erneut an.");
        if (u.deleted) return error(on(r, "GET", P + "patients") ? 200 : 404, 100, "Das Konto wurde gelöscht.");
        if (r.path.startsWith(P + "crypto/") || r.path.startsWith("patient_api/v2/crypto/")) return crypto(r, u);
        if (r.path.startsWith(P + "journals") || r.path.startsWith(P + "items")) return logbook(r, u);
        if (r.path.startsWith(P + "notifications") || r.path.startsWith(P + "chats")) return messages(r, u);
        if (on(r, "GET", P + "patients")) return xml(200, account(u));
        if (on(r, "PUT", P + "patients")) {
            String email = r.p("patient[email]").trim();
            r.params.remove("patient[email]");
            if (!email.isEmpty() && !email.equalsIgnoreCase(u.email())) {
                if (store.user(email) != null) return error(400, "Diese E-Mail-Adresse ist bereits vergeben.");
                u.f.put("pending-email", email);
                store.mailConfirmation(u, email, baseUrl);
            }
            apply(u, r);
            return xml(200, "<patient>" + el("id", u.id) + "</patient>");
        }
        if (on(r, "DELETE", P + "patients")) {
            if (!u.password.equals(r.p("password"))) return error(422, "Das Passwort ist falsch.");
            u.deleted = true;
            return xml(200, "<patient>" + el("id", u.id) + "</patient>");
        }
        if (on(r, "POST", P + "patients/login_data")) {
            if (!u.password.equals(r.p("patient[current_password]"))) return error(422, "Das aktuelle Passwort ist falsch.");
            String email = r.p("patient[email]").trim();
            if (!email.isEmpty() && !email.equalsIgnoreCase(u.email())) {
                if (store.user(email) != null) return error(400, "Diese E-Mail-Adresse ist bereits vergeben.");
                u.f.put("pending-email", email);
                store.mailConfirmation(u, email, baseUrl);
            }
            if (!r.p("patient[password]").isEmpty()) u.password = r.p("patient[password]");
            return xml(200, "<patient>" + el("id", u.id) + el("pending-email", u.f.get("pending-email")) + "</patient>");
        }
        if (on(r, "POST", P + "patients/send_confirmation_instructions")) {
            String email = r.p("email").trim().isEmpty() ? u.email() : r.p("email").trim();
            if (!email.equalsIgnoreCase(u.email()) && !email.equalsIgnoreCase(u.f.getOrDefault("pending-email", ""))) return error(422, "Unbekannte E-Mail-Adresse");
            store.mailConfirmation(u, email, baseUrl);
            return xml(200, "<patient>" + el("email", email) + "</patient>");
        }
        if (on(r, "GET", P + "patients/otv_token")) {
            StringBuilder x = new StringBuilder("<r>" + el("token", u.otvToken) + "<kids>");
            for (Kid k : u.kids) x.append("<kid>").append(el("id", k.id)).append(el("token", k.otvToken)).append("</kid>");
            return xml(200, x + "</kids></r>");
        }
        if (on(r, "GET", P + "patients/ovs_token")) {
            if (!"1".equals(u.f.get("ovs"))) return error(403, "Die Videosprechstunde ist nicht freigeschaltet.");
            String patient = r.p("patient_id");
            if (!patient.isEmpty() && !patient.equals(u.id) && u.kid(patient) == null) return error(422, "Patient unbekannt");
            String tan = String.valueOf(100000 + Store.RANDOM.nextInt(900000));
            u.tans.add(tan);
            return xml(200, "<r>" + el("token", tan) + "</r>");
        }
        if (on(r, "GET", P + "ovs/call")) {
            String room = u.room;
            u.room = "";
            return xml(200, "<call>" + el("room", room) + "</call>");
        }
        if (on(r, "POST", P + "kids")) {
            Kid k = store.newKid(u);
            apply(u, r, k);
            return xml(201, "<kid>" + el("id", k.id) + "</kid>");
        }
        if (on(r, "PUT", P + "kids/*")) {
            Kid k = u.kid(r.arg);
            if (k == null) return error(404, "Patient unbekannt");
            apply(u, r, k);
            return xml(200, "<kid>" + el("id", k.id) + "</kid>");
        }
        if (on(r, "POST", P + "verifications")) {
            if (!u.verification.equals(r.p("code").trim())) return error(422, "Der Code ist ungültig.");
            u.f.put("praxis-verified", "true");
            return xml(200, "<patient>" + el("praxis-verified", "true") + "</patient>");
        }
        if (on(r, "POST", P + "mobiles")) return xml(201, "<mobile>" + el("id", mobile(u, r, "mobile[")) + "</mobile>");
        if (on(r, "POST", P + "doctors/change")) {
            Store.Doctor d = store.doctor(r.p("id"));
            if (d == null) return error(422, "Praxis unbekannt");
            u.doctor = d.userId;
            return xml(204, "");
        }
        if (on(r, "PUT", P + "participant_statements/*")) return sign(r, u);
        if (on(r, "POST", P + "settings")) {
            if (r.p("setting[key]").isEmpty()) return error(422, "Schlüssel fehlt");
            u.settings.put(r.p("setting[key]"), new String[]{r.p("setting[value]"), r.p("setting[timestamp]")});
            return xml(201, settings(u, r.p("setting[key]")));
        }
        if (on(r, "GET", P + "settings")) return xml(200, settings(u, r.p("setting[key]")));
        if (on(r, "POST", P + "settings/destroy_all")) {
            if (r.p("key").isEmpty()) u.settings.clear();
            else u.settings.remove(r.p("key"));
            return xml(200, "<settings/>");
        }
        if (on(r, "GET", P + "studies")) return studies(u);
        if (on(r, "POST", P + "form_contents")) {
            Object fc = Json.get(r.json, "form_content");
            Long id = Json.num(fc, "id"), template = Json.num(fc, "form_template_id"), kid = Json.num(fc, "kid_id");
            Form f = null;
            for (Form x : store.forms(u)) if (id != null && id > 0 && x.id == id) f = x;
            if (f == null && (id == null || id <= 0) && template != null) f = store.form(u, template, kid == null ? 0 : kid);
            if (f == null) return json(404, Json.obj("error", "Formular unbekannt"));
            f.sent = bool(fc, "sent");
            f.completed = bool(fc, "completed");
            f.encrypted = bool(fc, "encrypted");
            if (Json.get(fc, "content") instanceof Map) f.content = Json.get(fc, "content");
            return json(201, Json.obj("form_content", Json.obj("id", f.id)));
        }
        if (on(r, "GET", P + "therapy_notifications")) {
            StringBuilder x = new StringBuilder("<therapy_notifications>");
            for (Map<String, String> n : u.therapies) {
                x.append("<therapy_notification>");
                for (Map.Entry<String, String> e : n.entrySet()) x.append(el(e.getKey(), e.getValue()));
                x.append("</therapy_notification>");
            }
            return xml(200, x + "</therapy_notifications>");
        }
        if (on(r, "GET", P + "news")) {
            StringBuilder x = new StringBuilder("<news>");
            for (Map<String, String> n : store.news) {
                x.append("<item>");
                for (Map.Entry<String, String> e : n.entrySet()) x.append(el(e.getKey(), e.getValue()));
                x.append("</item>");
            }
            return xml(200, x + "</news>");
        }
        return error(404, "Unbekannte Anfrage: " + r.method + " " + r.path);
    }

    private Res token(Req r) {
        User u;
        if (r.p("grant_type").equals("refresh_token")) {
            u = store.refresh.remove(r.p("refresh_token"));
            if (u == null || u.deleted) return json(401, Json.obj("error", "invalid_grant", "error_description", "Der Refresh-Token ist ungültig."));
        } else if (!r.p("legacy_token").isEmpty()) {
            u = null;
            for (User x : store.users) if (!x.deleted && r.p("legacy_token").equals(x.f.get("token"))) u = x;
            if (u == null) return json(404, Json.obj("error", "not_found", "error_description", "Unbekannter Zugang"));
        } else {
            u = store.user(r.p("email"));
            if (u == null || r.p("email").trim().isEmpty() || !u.password.equals(r.p("password"))) {
                return json(401, Json.obj("error", "invalid_grant", "error_description", "E-Mail-Adresse oder Passwort ist falsch."));
            }
        }
        return json(200, store.issue(u, tokenSeconds));
    }

    private Res register(Req r) {
        String email = r.p("patient[email]").trim();
        if (email.isEmpty() || r.p("patient[password]").isEmpty()) return error(422, "E-Mail-Adresse und Passwort werden benötigt.");
        if (store.user(email) != null) return error(400, "Diese E-Mail-Adresse ist bereits registriert. Bitte melden Sie sich an.");
        Store.Doctor d = store.doctor(r.p("patient[user_id]"));
        if (d == null) return error(422, "Bitte wählen Sie eine Praxis aus.");
        User u = store.newUser();
        u.doctor = d.userId;
        u.password = r.p("patient[password]");
        u.f.put("email", email);
        apply(u, r);
        if (r.params.keySet().stream().anyMatch(k -> k.startsWith("kid["))) apply(u, r, store.newKid(u));
        store.mailConfirmation(u, email, baseUrl);
        store.mails.add(new String[]{email, "Ihr Freischaltcode für die Praxis", "Ihr Freischaltcode: " + u.verification});
        return xml(201, "<patient>" + el("id", u.id) + "</patient>");
    }

    /** Takes the patient[...] parameters into the account; kid[...] ones go to the first kid, if any. */
    private void apply(User u, Req r) {
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String k = field(e.getKey(), "patient[");
            if (k == null) continue;
            if (k.equals("birthday")) k = "formatted-birthday";
            if (k.equals("risk")) u.props.put("risk", e.getValue());
            else if (PATIENT_INPUT.contains(k)) u.f.put(k, e.getValue());
        }
        if (!u.kids.isEmpty()) apply(u, r, u.kids.get(0));
    }

    private void apply(User u, Req r, Kid kid) {
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String k = field(e.getKey(), "kid[");
            if (k != null && KID_INPUT.contains(k)) kid.f.put(k, e.getValue());
        }
    }

    /** "patient[insurance_id]" → "insurance", "patient[first_name]" → "first-name"; null for other keys. */
    private static String field(String key, String prefix) {
        if (!key.startsWith(prefix) || !key.endsWith("]") || key.indexOf('[', prefix.length()) >= 0) return null;
        String k = key.substring(prefix.length(), key.length() - 1).replace('_', '-');
        return k.equals("insurance-id") ? "insurance" : k;
    }

    private String mobile(User u, Req r, String prefix) {
        Map<String, String> m = null;
        for (Map<String, String> x : u.mobiles) {
            if (!r.p(prefix + "id_for_vendor]").isEmpty() && r.p(prefix + "id_for_vendor]").equals(x.get("id_for_vendor"))) m = x;
        }
        if (m == null) {
            m = new LinkedHashMap<>();
            m.put("id", String.valueOf(store.nextId()));
            u.mobiles.add(m);
        }
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (e.getKey().startsWith(prefix)) m.put(e.getKey().substring(prefix.length()).replace("]", "").replace("[", "_"), e.getValue());
        }
        return m.get("id");
    }

    String account(User u) {
        StringBuilder x = new StringBuilder("<account>").append(el("patient_id", u.id))
                .append(el("mobile_id", u.mobiles.isEmpty() ? "" : u.mobiles.get(u.mobiles.size() - 1).get("id"))).append("<properties");
        for (Map.Entry<String, String> e : u.props.entrySet()) x.append(attr(e.getKey(), e.getValue()));
        x.append("/><patient>");
        fields(x, u.f, Store.PATIENT_FIELDS);
        x.append("<kids>");
        for (Kid k : u.kids) {
            x.append("<kid>");
            fields(x, k.f, Store.KID_FIELDS);
            x.append(statements(k.statements)).append("</kid>");
        }
        x.append("</kids>").append(statements(u.statements)).append("</patient>");
        Store.Doctor d = store.doctor(u.doctor);
        return x.append(d == null ? "" : d.xml).append("</account>").toString();
    }

    private static void fields(StringBuilder x, Map<String, String> f, List<String> names) {
        for (String name : names) {
            String v = f.getOrDefault(name, "");
            // the app matches the server's own key for the U0 role, not its label
            if (name.equals("kids-relation") && v.equals("U0Beratung-Schwangere")) v = "u0_patient_backend";
            x.append(name.equals("insurance") ? "<insurance>" + el("id", v) + "</insurance>" : el(name, v));
        }
    }

    private static String statements(List<Statement> list) {
        StringBuilder x = new StringBuilder("<participant-statements>");
        for (Statement s : list) {
            x.append("<participant-statement>").append(el("id", s.id)).append(el("document-url", "files/contracts/" + s.id + ".pdf"))
                    .append(el("signed-document-url", s.signedUrl)).append(el("signature-date", s.date))
                    .append(el("signature-location", s.location)).append(Store.serialize(s.contract)).append("</participant-statement>");
        }
        return x + "</participant-statements>";
    }

    private Res sign(Req r, User u) {
        Statement s = null;
        String owner = u.id;
        for (Statement x : u.statements) if (x.id.equals(r.arg)) s = x;
        for (Kid k : u.kids) {
            for (Statement x : k.statements) {
                if (x.id.equals(r.arg)) {
                    s = x;
                    owner = k.id;
                }
            }
        }
        if (s == null) return error(404, "Vertrag unbekannt");
        if (!r.p("kid[id]").isEmpty() && !r.p("kid[id]").equals(owner)) return error(422, "Der Vertrag gehört zu einem anderen Patienten.");
        String date = r.p("participant_statement[signature_date]");
        Part signature = r.files.get("participant_statement[signature]");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) return error(422, "Das Datum fehlt.");
        if (signature == null && Store.text(s.contract, "need-signature").equals("true")) return error(422, "Die Unterschrift fehlt.");
        s.date = date;
        s.location = r.p("participant_statement[signature_location]");
        s.signature = signature == null ? null : signature.data;
        s.signedUrl = "files/contracts/" + s.id + "_signed.pdf";
        store.files.put(s.signedUrl, new Store.Blob("application/pdf", Pdf.make(Store.text(s.contract, "title") + "\n\n"
                + Store.text(s.contract, "intro").replaceAll("<[^>]*>", " ") + "\n\nUnterzeichnet am " + date
                + (s.location.isEmpty() ? "" : " in " + s.location) + (signature == null ? "" : "\n(Unterschrift liegt vor)"))));
        return json(200, Json.obj("signed-document-url", s.signedUrl));
    }

    private static String settings(User u, String key) {
        StringBuilder x = new StringBuilder("<settings>");
        for (String k : key.isEmpty() ? u.settings.keySet() : Collections.singleton(key)) {
            String[] v = u.settings.get(k);
            x.append("<setting>").append(el("key", k));
            if (v != null) x.append(el("value", v[0])).append(el("timestamp", v[1]));
            x.append("</setting>");
        }
        return x + "</settings>";
    }

    private Res messages(Req r, User u) {
        if (on(r, "GET", P + "notifications")) {
            StringBuilder x = new StringBuilder();
            int total = 0;
            for (Notification n : u.notifications) {
                if (n.deleted) continue;
                total++;
                x.append("<notification>").append(el("id", n.id));
                if (n.kid != null) {
                    x.append("<kid>").append(el("kid_id", n.kid.id)).append(el("kid_first_name", n.kid.f.get("first-name")))
                            .append(el("kid_last_name", n.kid.f.get("last-name"))).append("</kid>");
                }
                x.append(el("name", n.name)).append(el("employee", n.employee.isEmpty() ? u.doctor : n.employee))
                        .append(el("content", n.content)).append(el("notification_type", n.type)).append(el("read", n.read ? 1 : 0))
                        .append(el("confirmable", n.confirmable ? 1 : 0)).append(el("confirmed", n.confirmed ? 1 : 0))
                        .append(el("confirm_text", n.confirmText)).append("<attachments>");
                for (String[] a : n.attachments) x.append("<attachment>").append(el("name", a[0])).append(el("url", a[1])).append("</attachment>");
                x.append("</attachments>").append(el("sent_at", Store.berlin(n.sentAt)));
                if (n.appointment != null) {
                    x.append("<appointment>").append(el("start", Store.berlin(n.appointment))).append(el("id", n.appointmentId)).append("</appointment>");
                }
                x.append("</notification>");
            }
            return xml(200, "<notifications>" + el("total", total) + x + "</notifications>");
        }
        if (on(r, "PUT", P + "notifications/*")) {
            Notification n = null;
            for (Notification x : u.notifications) if (!x.deleted && String.valueOf(x.id).equals(r.arg)) n = x;
            if (n == null) return error(404, "Nachricht unbekannt");
            switch (r.p("property")) {
                case "read": n.read = true; break;
                case "confirmed": n.confirmed = n.read = true; n.answer = r.p("confirm_text"); break;
                case "cancel": n.deleted = true; break;
                case "pushed": n.pushed = true; break;
                default: return error(422, "Unbekannte Eigenschaft");
            }
            return xml(200, "<notification>" + el("id", n.id) + "</notification>");
        }
        if (on(r, "GET", P + "chats")) {
            StringBuilder x = new StringBuilder("<chats>");
            for (Chat c : u.chats) {
                x.append("<chat>").append(el("id", c.id)).append(el("content", c.content)).append(el("created-at", Store.format(c.created, CHAT_DATE, "Europe/Berlin")))
                        .append(el("read-at", c.readAt)).append(el("author", c.author)).append(el("filename", c.filename))
                        .append(el("filepath", c.filepath)).append(el("key_bundle_id", c.bundle)).append("</chat>");
            }
            return xml(200, x + "</chats>");
        }
        if (on(r, "POST", P + "chats")) {
            Part doc = r.files.get("chat[document]");
            Chat c = new Chat();
            c.content = r.p("chat[content]");
            if (c.content.isEmpty() && doc == null) return error(422, "Die Nachricht ist leer.");
            c.bundle = r.p("chat[key_bundle_id]");
            if (!c.bundle.isEmpty() && (!c.bundle.matches("\\d+") || store.bundle(u, Long.parseLong(c.bundle)) == null)) return error(422, "Unbekannter Schlüsselbund");
            c.id = store.nextId();
            c.author = u.id;
            c.markColor = r.p("chat[mark][color]");
            c.markTitle = r.p("chat[mark][title]");
            if (doc != null) {
                c.filename = doc.filename;
                c.filepath = "files/chats/" + c.id + "/" + safe(doc.filename);
                store.files.put(c.filepath, new Store.Blob(doc.type, doc.data));
            }
            u.chats.add(c);
            return xml(201, "<chat>" + el("id", c.id) + el("created-at", Store.format(c.created, CHAT_DATE, "Europe/Berlin"))
                    + el("key_bundle_id", c.bundle) + el("read-at", "") + "</chat>");
        }
        if (on(r, "PUT", P + "chats/*")) {
            for (Chat c : u.chats) {
                if (String.valueOf(c.id).equals(r.arg)) {
                    c.readAt = r.p("[chat]read_at").isEmpty() ? Store.berlin(new Date()) : r.p("[chat]read_at");
                    return xml(200, "<chat>" + el("id", c.id) + el("read-at", c.readAt) + "</chat>");
                }
            }
            return error(404, "Nachricht unbekannt");
        }
        return error(404, "Unbekannte Anfrage: " + r.method + " " + r.path);
    }

    private Res logbook(Req r, User u) {
        if (on(r, "GET", P + "journals")) {
            StringBuilder x = new StringBuilder("<journals>");
            for (Journal j : u.journals) {
                x.append("<journal").append(attr("id", j.id)).append(attr("name", j.name)).append(attr("metadata", j.metadata))
                        .append(attr("updated-at", Store.format(j.updated, JOURNAL_DATE, "UTC")))
                        .append(attr("last-updated", Store.format(new Date(j.lastUpdated * 1000), JOURNAL_DATE, "UTC"))).append(attr("kid-id", "")).append("/>");
            }
            return xml(200, x + "</journals>");
        }
        if (on(r, "POST", P + "journals/destroy_all")) {
            if (!r.p("id").equals(u.id)) return error(422, "Falscher Patient");
            u.journals.clear();
            u.items.clear();
            return xml(200, "<journals/>");
        }
        if (on(r, "POST", P + "journals")) {
            Journal j = new Journal();
            j.id = store.nextId();
            journal(j, r);
            u.journals.add(j);
            return xml(201, "<journal>" + el("id", j.id) + "</journal>");
        }
        Journal journal = null;
        for (Journal j : u.journals) if (r.path.equals(P + "journals/" + j.id)) journal = j;
        if (journal != null && on(r, "PUT", P + "journals/*")) {
            journal(journal, r);
            return xml(200, "<journal>" + el("id", journal.id) + "</journal>");
        }
        if (journal != null && on(r, "DELETE", P + "journals/*")) {
            u.journals.remove(journal);
            long id = journal.id;
            u.items.removeIf(i -> i.journal == id);
            return xml(200, "<journal>" + el("id", id) + "</journal>");
        }
        if (journal != null && on(r, "GET", P + "journals/*")) {
            long since = r.p("last_updated").matches("\\d+") ? Long.parseLong(r.p("last_updated")) : 0;
            StringBuilder x = new StringBuilder("<journal>" + el("id", journal.id) + "<items>");
            for (Item i : u.items) {
                if (i.journal != journal.id || (i.lastUpdated < since && i.updated.getTime() / 1000 < since)) continue;
                x.append("<item").append(attr("deleted-at", Store.format(i.deletedAt, JOURNAL_DATE, "UTC"))).append(attr("comment", i.comment))
                        .append(attr("last-updated", Store.format(new Date(i.lastUpdated * 1000), JOURNAL_DATE, "UTC")))
                        .append(attr("updated-at", Store.format(i.updated, JOURNAL_DATE, "UTC"))).append(">").append(el("id", i.id)).append("</item>");
            }
            return xml(200, x + "</items></journal>");
        }
        if (on(r, "POST", P + "items")) {
            Item i = new Item();
            i.begin = r.p("item[begin_date]");
            i.end = r.p("item[end_date]");
            if (item(u, i, r) == null) return error(422, "Unbekanntes Tagebuch");
            i.id = store.nextId();
            u.items.add(i);
            return xml(201, "<item>" + el("id", i.id) + "</item>");
        }
        Item item = null;
        for (Item i : u.items) if (r.path.equals(P + "items/" + i.id)) item = i;
        if (item != null && on(r, "PUT", P + "items/*")) {
            if (item(u, item, r) == null) return error(422, "Unbekanntes Tagebuch");
            return xml(200, "<item>" + el("id", item.id) + "</item>");
        }
        if (item != null && on(r, "DELETE", P + "items/*")) {
            item.deletedAt = item.updated = new Date();
            if (r.p("item[last_updated]").matches("\\d+")) item.lastUpdated = Long.parseLong(r.p("item[last_updated]"));
            return xml(200, "<item>" + el("id", item.id) + "</item>");
        }
        return error(404, "Unbekannter Eintrag: " + r.method + " " + r.path);
    }

    private static void journal(Journal j, Req r) {
        j.name = r.params.getOrDefault("journal[name]", j.name);
        j.type = r.params.getOrDefault("journal[journal_type]", j.type);
        j.metadata = r.params.getOrDefault("journal[metadata]", j.metadata);
        if (r.p("journal[last_updated]").matches("\\d+")) j.lastUpdated = Long.parseLong(r.p("journal[last_updated]"));
        j.updated = new Date();
    }

    private static Item item(User u, Item i, Req r) {
        String journal = r.params.getOrDefault("item[journal_id]", String.valueOf(i.journal));
        for (Journal j : u.journals) {
            if (String.valueOf(j.id).equals(journal)) {
                i.journal = j.id;
                i.type = r.params.getOrDefault("item[item_type]", i.type);
                i.comment = r.params.getOrDefault("item[comment]", i.comment);
                if (r.p("item[last_updated]").matches("\\d+")) i.lastUpdated = Long.parseLong(r.p("item[last_updated]"));
                i.updated = new Date();
                return i;
            }
        }
        return null;
    }

    private Res studies(User u) {
        List<Object> list = new ArrayList<>();
        Map<String, Map<String, Object>> byStudyAndKid = new LinkedHashMap<>();
        for (Form f : store.forms(u)) {
            Map<String, Object> study = byStudyAndKid.get(f.studyId + "/" + f.kidId);
            if (study == null) {
                List<Object> status = new ArrayList<>();
                for (org.w3c.dom.Element s : store.studies) {
                    if (s.getAttribute("id").equals(String.valueOf(f.studyId))) {
                        for (String code : s.getAttribute("status").trim().split("\\s+")) if (!code.isEmpty()) status.add(Long.parseLong(code));
                    }
                }
                study = Json.obj("id", f.studyId, "kid_id", f.kidId, "status", status, "formulars", new ArrayList<>());
                byStudyAndKid.put(f.studyId + "/" + f.kidId, study);
                list.add(study);
            }
            @SuppressWarnings("unchecked")
            List<Object> forms = (List<Object>) study.get("formulars");
            forms.add(Json.obj("id", f.id, "template_id", f.templateId, "title", f.title, "xml_template", f.xml, "sent", f.sent,
                    "completed", f.completed, "encrypted", f.encrypted, "key_bundle_id", f.bundle, "content", f.content));
        }
        return json(200, Json.obj("studies", list));
    }

    private Res crypto(Req r, User u) {
        String path = r.path.replaceFirst("patient_api/v\\d/crypto/", "");
        Key mine = store.currentKey("Patient", u.id);
        switch (r.method + " " + path) {
            case "GET public_keys/by_owner": {
                Key k = store.currentKey(r.p("owner[type]"), r.p("owner[id]"));
                if (k == null || (k.ownerType.equals("Patient") && !k.ownerId.equals(u.id))) return json(200, Json.obj("success", false));
                return json(200, Json.obj("success", true, "public_key", Json.obj("id", k.id, "key", k.pem)));
            }
            case "GET public_keys/get_non_revoked": {
                List<Object> ids = new ArrayList<>();
                for (Key k : store.keys) {
                    if (!k.revoked && k.ownerType.equals(r.p("owner[type]")) && k.ownerId.equals(r.p("owner[id]"))
                            && (!k.ownerType.equals("Patient") || k.ownerId.equals(u.id))) ids.add(Json.obj("id", k.id));
                }
                return json(200, Json.obj("public_keys", ids));
            }
            case "GET public_keys/set_revoked": {
                Key k = r.p("id").matches("\\d+") ? store.key(Long.parseLong(r.p("id"))) : null;
                if (k == null || !k.ownerType.equals("Patient") || !k.ownerId.equals(u.id)) return json(404, Json.obj("success", false));
                k.revoked = true;
                return json(200, Json.obj("success", true));
            }
            case "GET private_keys":
                if (mine == null || mine.ciphertext == null) return json(200, Json.obj("keypair", null));
                return json(200, Json.obj("keypair", Json.obj("private_key", Json.obj("ciphertext", mine.ciphertext, "salt", mine.salt),
                        "public_key", Json.obj("id", mine.id, "key", mine.pem))));
            case "POST private_keys": {
                if (mine != null) return json(200, Json.obj("success", false, "technical_errors", Collections.singletonList("Owner already has a non-revoked key!")));
                String pem = Json.str(r.json, "keypair", "public_key"), ciphertext = Json.str(r.json, "keypair", "private_key", "ciphertext");
                if (pem == null || pem.isEmpty() || ciphertext == null) return json(422, Json.obj("success", false, "technical_errors", Collections.singletonList("keypair incomplete")));
                Key k = new Key();
                k.id = store.nextId();
                k.ownerType = "Patient";
                k.ownerId = u.id;
                k.pem = pem;
                k.ciphertext = ciphertext;
                k.salt = Json.str(r.json, "keypair", "private_key", "salt");
                store.keys.add(k);
                return json(201, Json.obj("success", true, "public_key", Json.obj("id", k.id)));
            }
            case "POST key_bundles": {
                Object wrapped = Json.get(r.json, "key_bundle", "wrapped_keys");
                if (!(wrapped instanceof List) || ((List<?>) wrapped).isEmpty()) return json(422, Json.obj("error", "wrapped_keys missing"));
                Store.Bundle b = new Store.Bundle();
                b.ownerType = "Patient";
                b.ownerId = u.id;
                for (Object w : (List<?>) wrapped) {
                    Long pk = Json.num(w, "public_key_id");
                    if (pk == null || store.key(pk) == null || Json.str(w, "key_enc") == null) return json(422, Json.obj("error", "unknown public key"));
                    b.wrapped.put(pk, new String[]{Json.str(w, "key_enc"), Store.format(new Date(), CRYPTO_DATE, "UTC")});
                }
                b.id = store.nextId();
                store.bundles.add(b);
                return json(201, Json.obj("key_bundle", Json.obj("id", b.id)));
            }
            case "GET key_bundles/latest": {
                Store.Bundle b = store.latestBundle(u, store.currentKey(r.p("recipient[type]"), r.p("recipient[id]")), mine);
                if (b == null) return json(200, Json.obj("wrapped_key", null));
                String[] w = b.wrapped.get(mine.id);
                return json(200, Json.obj("wrapped_key", Json.obj("key_bundle_id", b.id, "key_enc", w[0], "updated_at", w[1], "public_key_id", mine.id)));
            }
            case "POST add_wrapped_key": {
                Long id = Json.num(r.json, "id"), pk = Json.num(r.json, "wrapped_key", "public_key_id");
                Store.Bundle b = id == null ? null : store.bundle(u, id);
                String enc = Json.str(r.json, "wrapped_key", "key_enc");
                if (b == null || pk == null || store.key(pk) == null || enc == null) return json(404, Json.obj("success", false));
                b.wrapped.put(pk, new String[]{enc, Store.format(new Date(), CRYPTO_DATE, "UTC")});
                return json(200, Json.obj("success", true, "key_bundle", Json.obj("id", b.id)));
            }
            case "GET crypto/partner_need_reencryption": {
                Key partner = store.currentKey(r.p("partner_type"), r.p("partner_id"));
                if (partner == null || mine == null) return json(200, Json.obj("success", false));
                List<Object> own = new ArrayList<>(), others = new ArrayList<>();
                for (Store.Bundle b : store.bundles) {
                    if (!store.sees(u, b) || !b.wrapped.containsKey(mine.id) || b.wrapped.containsKey(partner.id)) continue;
                    (b.ownerType.equals("Patient") && b.ownerId.equals(u.id) ? own : others).add(Json.obj("key_bundle_id", b.id,
                            "requester_wrapped_key", Json.obj("public_key_id", mine.id, "key_enc", b.wrapped.get(mine.id)[0])));
                }
                return json(200, Json.obj("success", true, "partner_public_key", Json.obj("id", partner.id, "key_pub", partner.pem),
                        "requester_key_bundles", own, "partner_key_bundles", others));
            }
            default:
                if (r.method.equals("GET") && path.matches("key_bundles/\\d+")) {
                    Store.Bundle b = store.bundle(u, Long.parseLong(path.substring("key_bundles/".length())));
                    Long pk = null;
                    if (b != null) {
                        for (Long id : b.wrapped.keySet()) {
                            Key k = store.key(id);
                            if (k.ownerType.equals("Patient") && k.ownerId.equals(u.id) && (pk == null || !store.key(pk).equals(mine))) pk = id;
                        }
                    }
                    if (pk == null) return json(404, Json.obj("key_bundle", null, "wrapped_key", null));
                    String[] w = b.wrapped.get(pk);
                    return json(200, Json.obj("key_bundle", Json.obj("id", b.id, "owner_type", b.ownerType),
                            "wrapped_key", Json.obj("key_enc", w[0], "updated_at", w[1], "public_key_id", pk)));
                }
                return json(404, Json.obj("error", "Unbekannte Anfrage: " + r.method + " " + r.path));
        }
    }

    // ----- https: LZD server and the legacy url_base calls -----

    private Res secure(Req r) {
        Matcher m = LZD.matcher(r.path);
        if (m.matches()) {
            if (!basic(r, store.lzdAuth)) return text(401, "text/plain", "Access denied");
            Store.Lzd l = store.lzd.get(m.group(1));
            String password = r.json != null ? Json.str(r.json, "password_datum") : r.p("password_datum");
            boolean known = l != null && l.password.equals(password);
            if (m.group(2).equals("confirm")) {
                if (!known) return json(200, Json.obj("success", false, "display_error", "Die Zugangsdaten sind ungültig.", "technical_error", "Unknown entry or password_datum"));
                if (l.confirmed) {
                    return json(200, Json.obj("success", false, "display_error", "Die Anmeldung ist bereits bestätigt.",
                            "technical_error", "Entry is already registered AND confirmed. You cannot register and confirmed entry."));
                }
                l.confirmed = true;
                return json(200, Json.obj("success", true));
            }
            if (!known || (m.group(2).equals("ltd_entry.json") && !l.confirmed)) return text(403, "text/plain", "Access denied");
            if (m.group(2).equals("range")) return json(200, Json.obj("range_from", l.from, "range_to", l.to));
            Object entry = Json.get(r.json, "entry");
            String uid = Json.str(entry, "uid");
            if (r.method.equals("POST") && entry instanceof Map) {
                uid = "E" + store.nextId();
                @SuppressWarnings("unchecked")
                Map<String, Object> e = (Map<String, Object>) entry;
                e.put("uid", uid);
                l.entries.put(uid, e);
                return json(201, Json.obj("uid", uid));
            }
            if (r.method.equals("PATCH") && entry instanceof Map && l.entries.containsKey(uid)) {
                l.entries.put(uid, entry);
                return json(200, Json.obj("uid", uid));
            }
            if (r.method.equals("DELETE")) return json(200, Json.obj("error_code", l.entries.remove(uid) != null ? 200 : 404));
            return json(404, Json.obj("error", "unknown entry"));
        }
        Matcher legacy = Pattern.compile("patients/(\\w+)\\.xml").matcher(r.path);
        if (r.method.equals("PUT") && legacy.matches()) return legacy(r, legacy.group(1).matches("\\d+") ? legacy.group(1) : r.p("id"));
        return error(404, "Unbekannte Anfrage: " + r.method + " " + r.path);
    }

    /**
     * FormService's calls (no auth header): a study template by id, and the values of the patient
     * named by patient_id and patient_token, kept in the same forms as the studies'. An upload
     * stores every other parameter as a value of the form of form_template_id and kid_id (the
     * first kid when none is given).
     */
    private Res legacyForms(Req r) {
        Matcher template = Pattern.compile("form_templates/(\\d+)\\.json").matcher(r.path);
        if (r.method.equals("GET") && template.matches()) {
            String xml = store.template(Long.parseLong(template.group(1)));
            if (xml == null) return json(404, Json.obj("success", false, "error", "Vorlage unbekannt"));
            return json(200, Json.obj("success", true, "form_template", Json.obj("id", Long.parseLong(template.group(1)), "content", xml)));
        }
        User u = store.user(r.p("patient_id"));
        if (u == null || !r.p("patient_token").equals(u.f.getOrDefault("token", ""))) return json(403, Json.obj("success", false, "error", "Unbekannter Patient"));
        long templateId = r.p("form_template_id").matches("\\d+") ? Long.parseLong(r.p("form_template_id")) : -1;
        if (on(r, "GET", "form_contents/by_template.json")) {
            List<Object> contents = new ArrayList<>();
            for (Form f : store.forms(u)) {
                if (f.templateId == templateId) contents.add(Json.obj("id", f.id, "kid_id", f.kidId, "content", f.content, "sent", f.sent, "completed", f.completed));
            }
            return json(200, Json.obj("success", true, "form_contents", contents));
        }
        if (on(r, "POST", "form_contents.json")) {
            String kid = r.p("kid_id").isEmpty() ? (u.kids.isEmpty() ? "0" : u.kids.get(0).id) : r.p("kid_id");
            Form f = kid.matches("\\d+") ? store.form(u, templateId, Long.parseLong(kid)) : null;
            if (f == null) return json(404, Json.obj("success", false, "error", "Formular unbekannt"));
            Map<String, Object> content = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                if (!Arrays.asList("patient_id", "patient_token", "form_template_id", "kid_id").contains(e.getKey())) content.put(e.getKey(), e.getValue());
            }
            f.content = content;
            f.sent = true;
            return json(201, Json.obj("success", true, "form_content", Json.obj("id", f.id)));
        }
        return json(404, Json.obj("success", false, "error", "Unbekannte Anfrage"));
    }

    /** The calls that name the patient by id and legacy token, with the app's Basic credentials. */
    private Res legacy(Req r, String id) {
        if (!basic(r, store.patientAuth)) return error(401, "Zugang verweigert");
        User u = store.user(id);
        String token = r.params.containsKey("patient_token") ? r.p("patient_token") : r.p("patient[token]");
        // an account made with a password has no legacy token: its id names it, with the empty token
        if (u == null || !token.equals(u.f.getOrDefault("token", ""))) return error(403, "Unbekannter Patient");
        switch (r.path) {
            case "qr.xml":
                u.securityKeys.add(r.p("qr_string"));
                store.mails.add(new String[]{u.email(), "Ihr Sicherheitsschlüssel", r.p("qr_string")});
                return xml(200, "<r><sent>true</sent></r>");
            case "patients/create_account.xml":
                String email = r.p("patient[email]").trim();
                User other = store.user(email);
                if (other != null && other != u) return error(400, "Diese E-Mail-Adresse ist bereits registriert.");
                if (email.isEmpty() || r.p("patient[password]").isEmpty()) return error(422, "E-Mail-Adresse und Passwort werden benötigt.");
                u.f.put("email", email);
                u.password = r.p("patient[password]");
                mobile(u, r, "mobile[");
                store.mailConfirmation(u, email, baseUrl);
                return xml(200, "<patient>" + el("id", u.id) + "</patient>");
            case "patients/email_verification.xml":
                String[] c = store.confirmations.get(r.p("patient[verify_code]"));
                if (c == null || !c[0].equals(u.id)) return error(422, "Der Code ist ungültig.");
                store.confirm(r.p("patient[verify_code]"));
                return xml(200, "<patient>" + el("email", u.email()) + "</patient>");
            case "patients/change_email.xml":
                String pending = r.p("patient[pending_email]").trim();
                if (pending.isEmpty() || (store.user(pending) != null && store.user(pending) != u)) return error(400, "Diese E-Mail-Adresse ist bereits vergeben.");
                u.f.put("pending-email", pending);
                store.mailConfirmation(u, pending, baseUrl);
                return xml(200, "");
            default:
                r.params.put("mobile[mobile_token]", r.p("patient[registration][registration_id]"));
                return xml(200, "<r><data>" + el("mobile_id", mobile(u, r, "mobile[")) + "</data></r>");
        }
    }
}
