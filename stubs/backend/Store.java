package backend;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What the replacement server knows: the practice (doctors, contracts, studies, news, LZD
 * registrations, files) read from seed.xml, and everything the app sends, kept in memory.
 * Callers hold the store's lock.
 */
public class Store {
    /** Account fields in the order the account XML lists them (element names of &lt;patient&gt;). */
    static final List<String> PATIENT_FIELDS = Arrays.asList("id", "token", "first-name", "last-name", "email",
            "formatted-birthday", "mobile", "kids-relation", "ovs", "has-chat", "has-otv", "pending-email", "verified",
            "email-confirmed", "praxis-verified", "insurance", "insurance-number", "sex", "due-date", "properties");
    static final List<String> KID_FIELDS = Arrays.asList("id", "first-name", "last-name", "birthday", "insurance",
            "insurance-number", "sex", "patient-relation", "properties", "has-otv", "praxis-verified", "due-date");
    static final SecureRandom RANDOM = new SecureRandom();

    public static class User {
        public final String id;
        /** The account XML's &lt;patient&gt; children by element name. */
        public final Map<String, String> f = new LinkedHashMap<>();
        public final Map<String, String> props = new LinkedHashMap<>();
        public String password = "", doctor = "", verification = "", otvToken = "", room = "";
        public boolean deleted;
        public final List<Kid> kids = new ArrayList<>();
        public final List<Statement> statements = new ArrayList<>();
        public final List<Map<String, String>> mobiles = new ArrayList<>();
        public final List<Notification> notifications = new ArrayList<>();
        /** The practice's therapy notifications, newest first: treatment_id, date, text. */
        public final List<Map<String, String>> therapies = new ArrayList<>();
        public final List<Chat> chats = new ArrayList<>();
        /** key → {value, timestamp} */
        public final Map<String, String[]> settings = new LinkedHashMap<>();
        public final List<Journal> journals = new ArrayList<>();
        public final List<Item> items = new ArrayList<>();
        public final List<Form> forms = new ArrayList<>();
        public final List<String> tans = new ArrayList<>();
        public final List<String> securityKeys = new ArrayList<>();

        User(String id) {
            this.id = id;
            f.put("id", id);
        }

        public String email() {
            return f.getOrDefault("email", "");
        }

        public Kid kid(String id) {
            for (Kid k : kids) if (k.id.equals(id)) return k;
            return null;
        }
    }

    public static class Kid {
        public final String id;
        public final Map<String, String> f = new LinkedHashMap<>();
        public final List<Statement> statements = new ArrayList<>();
        public String otvToken = "";

        Kid(String id) {
            this.id = id;
            f.put("id", id);
        }
    }

    /** A contract the practice asks a patient to sign (participant statement). */
    public static class Statement {
        public String id, date = "", location = "", signedUrl = "";
        public Element contract;
        public byte[] signature;
    }

    public static class Notification {
        public long id;
        public Kid kid;
        public String name = "", employee = "", content = "", type = "", confirmText = "", answer = "", appointmentId = "";
        public boolean confirmable, read, confirmed, pushed, deleted;
        public Date sentAt = new Date(), appointment;
        /** {name, url} */
        public final List<String[]> attachments = new ArrayList<>();
    }

    public static class Chat {
        public long id;
        public String author = "", content = "", readAt = "", filename = "", filepath = "", bundle = "", markColor = "", markTitle = "";
        public Date created = new Date();
    }

    public static class Journal {
        public long id, lastUpdated;
        public String name = "", type = "", metadata = "";
        public Date updated = new Date();
    }

    public static class Item {
        public long id, journal, lastUpdated;
        public String type = "", begin = "", end = "", comment = "";
        public Date updated = new Date(), deletedAt;
    }

    public static class Key {
        public long id;
        public String ownerType, ownerId, pem, ciphertext, salt;
        public boolean revoked;
        public PrivateKey privateKey;
    }

    public static class Bundle {
        public long id;
        public String ownerType, ownerId;
        /** public key id → {key_enc, updated_at} */
        public final Map<Long, String[]> wrapped = new LinkedHashMap<>();
    }

    public static class Form {
        public long id, templateId, kidId, studyId, bundle;
        public String title = "", xml = "";
        public boolean sent, completed, encrypted;
        public Object content = new LinkedHashMap<String, Object>();
    }

    public static class Doctor {
        public String id, userId, type, xml;
    }

    public static class Lzd {
        public String token, password;
        public boolean confirmed;
        public final List<String> from = new ArrayList<>(), to = new ArrayList<>();
        public final Map<String, Object> entries = new LinkedHashMap<>();
    }

    public static class Blob {
        public final String type;
        public final byte[] data;

        Blob(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private final File seed;
    public String patientAuth = "", lzdAuth = "";
    public final Map<String, String> defaults = new LinkedHashMap<>();
    public final List<Doctor> doctors = new ArrayList<>();
    public final List<Element> contracts = new ArrayList<>();
    public final List<Element> studies = new ArrayList<>();
    public final List<Map<String, String>> news = new ArrayList<>();
    public final Map<String, Lzd> lzd = new LinkedHashMap<>();
    public final Map<String, Blob> files = new HashMap<>();
    public final List<User> users = new ArrayList<>();
    public final List<Key> keys = new ArrayList<>();
    public final List<Bundle> bundles = new ArrayList<>();
    /** access token → {user, expiry millis} */
    public final Map<String, Object[]> access = new HashMap<>();
    public final Map<String, User> refresh = new HashMap<>();
    /** Mails and letters the practice sent: {to, subject, text}. */
    public final List<String[]> mails = new ArrayList<>();
    /** confirmation code → {user id, e-mail address} */
    public final Map<String, String[]> confirmations = new HashMap<>();
    private long nextId;

    Store(File seed) throws Exception {
        this.seed = seed;
        reset();
    }

    /** Forgets everything sent and reads seed.xml again. */
    public void reset() throws Exception {
        for (List<?> l : Arrays.asList(doctors, contracts, studies, news, users, keys, bundles, mails)) l.clear();
        for (Map<?, ?> m : Arrays.asList(defaults, lzd, files, access, refresh, confirmations)) m.clear();
        nextId = 1000;
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed).getDocumentElement();
        patientAuth = child(root, "auth").getAttribute("patient");
        lzdAuth = child(root, "auth").getAttribute("lzd");
        for (Element e : children(child(root, "defaults"), null)) defaults.put(e.getTagName(), e.getTextContent().trim());
        for (Element e : children(root, "doctor")) {
            Doctor d = new Doctor();
            d.id = text(e, "id");
            d.userId = text(e, "user-id");
            d.type = text(e, "doctor-type");
            d.xml = serialize(e);
            doctors.add(d);
        }
        for (Element e : children(root, "key")) {
            Key k = new Key();
            k.id = Long.parseLong(e.getAttribute("id"));
            k.ownerType = e.getAttribute("owner-type");
            k.ownerId = e.getAttribute("owner-id");
            k.pem = text(e, "public");
            String priv = text(e, "private").replaceAll("-----[A-Z ]+-----|\\s", "");
            if (!priv.isEmpty()) {
                k.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(priv)));
            }
            keys.add(k);
        }
        contracts.addAll(children(root, "contract"));
        studies.addAll(children(root, "study"));
        for (Element e : children(root, "news")) {
            Map<String, String> n = new LinkedHashMap<>();
            n.put("id", e.getAttribute("id"));
            n.put("title", text(e, "title"));
            n.put("date", berlin(hoursFromNow(e.getAttribute("hours"))));
            n.put("image", e.getAttribute("image"));
            n.put("content", text(e, "content"));
            news.add(n);
        }
        for (Element e : children(root, "lzd")) {
            Lzd l = new Lzd();
            l.token = e.getAttribute("token");
            l.password = e.getAttribute("password");
            for (Element r : children(e, "range")) {
                l.from.add(day(Integer.parseInt(r.getAttribute("from"))));
                l.to.add(day(Integer.parseInt(r.getAttribute("to"))));
            }
            lzd.put(l.token, l);
        }
        for (Element e : children(root, "file")) {
            String type = e.getAttribute("type");
            byte[] data = type.equals("application/pdf") ? Pdf.make(e.getTextContent())
                    : e.getTextContent().trim().getBytes(StandardCharsets.UTF_8);
            files.put(e.getAttribute("path"), new Blob(type, data));
        }
        for (Element e : children(root, "patient")) users.add(seedUser(e));
    }

    private User seedUser(Element e) {
        User u = new User(e.getAttribute("id"));
        seen(u.id);
        u.f.putAll(defaults);
        u.password = e.getAttribute("password");
        u.doctor = e.getAttribute("doctor");
        u.verification = e.getAttribute("verification");
        u.otvToken = token(8);
        for (Element c : children(e, null)) {
            if (PATIENT_FIELDS.contains(c.getTagName())) u.f.put(c.getTagName(), c.getTextContent().trim());
        }
        for (Element ke : children(e, "kid")) {
            Kid k = new Kid(ke.getAttribute("id"));
            seen(k.id);
            k.otvToken = token(8);
            for (Element c : children(ke, null)) {
                if (KID_FIELDS.contains(c.getTagName())) k.f.put(c.getTagName(), c.getTextContent().trim());
            }
            for (Element se : children(ke, "statement")) {
                seen(se.getAttribute("id"));
                for (Element contract : contracts) {
                    if (text(contract, "id").equals(se.getAttribute("contract"))) k.statements.add(statement(se.getAttribute("id"), contract));
                }
            }
            u.kids.add(k);
        }
        for (Element ne : children(e, "notification")) {
            Notification n = new Notification();
            n.id = nextId();
            n.kid = u.kid(ne.getAttribute("kid"));
            n.type = ne.getAttribute("type");
            n.confirmable = ne.getAttribute("confirmable").equals("1");
            n.sentAt = hoursFromNow(ne.getAttribute("hours"));
            n.name = text(ne, "name");
            n.content = text(ne, "content");
            n.confirmText = text(ne, "confirm_text");
            Element appointment = child(ne, "appointment");
            if (appointment != null) {
                n.appointmentId = appointment.getAttribute("id");
                String[] at = appointment.getAttribute("at").split(":");
                java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
                c.add(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(appointment.getAttribute("days")));
                c.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(at[0]));
                c.set(java.util.Calendar.MINUTE, Integer.parseInt(at[1]));
                c.set(java.util.Calendar.SECOND, 0);
                n.appointment = c.getTime();
            }
            for (Element a : children(ne, "attachment")) attach(n, a.getAttribute("name"), a.getTextContent());
            u.notifications.add(n);
        }
        for (Element ce : children(e, "chat")) {
            Chat c = new Chat();
            c.id = nextId();
            c.author = ce.getAttribute("from").equals("doctor") ? u.doctor : u.id;
            c.created = hoursFromNow(ce.getAttribute("hours"));
            c.content = ce.getTextContent().trim();
            u.chats.add(c);
        }
        return legacyMobile(u);
    }

    // ----- users, tokens, practice -----

    public User user(String emailOrId) {
        for (User u : users) {
            if (!u.deleted && (u.email().equalsIgnoreCase(emailOrId.trim()) || u.id.equals(emailOrId))) return u;
        }
        return null;
    }

    public User newUser() {
        User u = new User(String.valueOf(nextId()));
        u.f.putAll(defaults);
        u.otvToken = token(8);
        u.verification = String.valueOf(100000 + RANDOM.nextInt(900000));
        users.add(legacyMobile(u));
        return u;
    }

    /**
     * Every account has its legacy mobile record from its creation, so the account XML names a
     * mobile_id from the first login on (the app stores the patient's credentials only then).
     */
    private User legacyMobile(User u) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(nextId()));
        u.mobiles.add(m);
        return u;
    }

    public Kid newKid(User u) {
        Kid k = new Kid(String.valueOf(nextId()));
        k.otvToken = token(8);
        for (Element contract : contracts) k.statements.add(statement(String.valueOf(nextId()), contract));
        u.kids.add(k);
        return k;
    }

    public Doctor doctor(String idOrUserId) {
        for (Doctor d : doctors) if (d.userId.equals(idOrUserId) || d.id.equals(idOrUserId)) return d;
        return null;
    }

    /** A new token pair for the user, the access token valid for the given seconds. */
    public Map<String, Object> issue(User u, long seconds) {
        String accessToken = token(24), refreshToken = token(24);
        access.put(accessToken, new Object[]{u, System.currentTimeMillis() + seconds * 1000});
        refresh.put(refreshToken, u);
        return Json.obj("access_token", accessToken, "refresh_token", refreshToken, "token_type", "Bearer",
                "expires_in", seconds, "created_at", System.currentTimeMillis() / 1000);
    }

    /** The user of a valid, unexpired access token, else null. */
    public User bearer(String accessToken) {
        Object[] t = access.get(accessToken);
        return t != null && (long) t[1] > System.currentTimeMillis() ? (User) t[0] : null;
    }

    /** Ends the access tokens of the user (of all users when null), as if they had run out. */
    public void expireTokens(User u) {
        for (Object[] t : access.values()) if (u == null || t[0] == u) t[1] = 0L;
    }

    /** Records a mail with a confirmation code (and link) for the address. */
    public String mailConfirmation(User u, String email, String baseUrl) {
        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
        confirmations.put(code, new String[]{u.id, email});
        mails.add(new String[]{email, "Bitte bestätigen Sie Ihre E-Mail-Adresse",
                "Ihr Bestätigungscode: " + code + "\nOder öffnen Sie: " + baseUrl + "confirmations/" + code});
        return code;
    }

    /** Confirms the address a code was mailed to; false for an unknown code. */
    public boolean confirm(String code) {
        String[] c = confirmations.remove(code);
        User u = c == null ? null : user(c[0]);
        if (u == null) return false;
        if (c[1].equalsIgnoreCase(u.f.getOrDefault("pending-email", ""))) {
            u.f.put("email", c[1]);
            u.f.put("pending-email", "");
        }
        if (c[1].equalsIgnoreCase(u.email())) u.f.put("email-confirmed", "true");
        return true;
    }

    public Statement statement(String id, Element contract) {
        Statement s = new Statement();
        s.id = id;
        s.contract = contract;
        files.put("files/contracts/" + id + ".pdf", new Blob("application/pdf", Pdf.make(text(contract, "title") + "\n\n"
                + text(contract, "intro").replaceAll("<[^>]*>", " "))));
        return s;
    }

    public void attach(Notification n, String name, String text) {
        String url = "files/notifications/" + n.id + "/" + name;
        files.put(url, new Blob(name.endsWith(".pdf") ? "application/pdf" : "text/plain",
                name.endsWith(".pdf") ? Pdf.make(text) : text.trim().getBytes(StandardCharsets.UTF_8)));
        n.attachments.add(new String[]{name, url});
    }

    // ----- crypto -----

    /** The owner's newest non-revoked public key, or null. */
    public Key currentKey(String ownerType, String ownerId) {
        Key found = null;
        for (Key k : keys) if (!k.revoked && k.ownerType.equals(ownerType) && k.ownerId.equals(ownerId)) found = k;
        return found;
    }

    public Key key(long id) {
        for (Key k : keys) if (k.id == id) return k;
        return null;
    }

    /** A bundle the patient owns or holds a wrapped key of. */
    public Bundle bundle(User u, long id) {
        for (Bundle b : bundles) if (b.id == id && sees(u, b)) return b;
        return null;
    }

    public boolean sees(User u, Bundle b) {
        if (b.ownerType.equals("Patient") && b.ownerId.equals(u.id)) return true;
        for (Long pk : b.wrapped.keySet()) {
            Key k = key(pk);
            if (k != null && k.ownerType.equals("Patient") && k.ownerId.equals(u.id)) return true;
        }
        return false;
    }

    /** The newest bundle the patient sees that wraps the key for every given key. */
    public Bundle latestBundle(User u, Key... with) {
        Bundle found = null;
        for (Bundle b : bundles) {
            boolean all = sees(u, b);
            for (Key k : with) all &= k != null && b.wrapped.containsKey(k.id);
            if (all) found = b;
        }
        return found;
    }

    // ----- studies -----

    /** The user's forms: every study's forms for every kid (kid 0 without kids), made on first use. */
    public List<Form> forms(User u) {
        List<String> kidIds = new ArrayList<>();
        for (Kid k : u.kids) kidIds.add(k.id);
        if (kidIds.isEmpty()) kidIds.add("0");
        for (String kidId : kidIds) {
            for (Element study : studies) {
                for (Element formular : children(study, "formular")) form(u, Long.parseLong(formular.getAttribute("template_id")), Long.parseLong(kidId));
            }
        }
        return u.forms;
    }

    /** The study template with that id, serialized; null when no study has it. */
    public String template(long templateId) {
        for (Element study : studies) {
            for (Element formular : children(study, "formular")) {
                if (Long.parseLong(formular.getAttribute("template_id")) == templateId) return serialize(child(formular, "form"));
            }
        }
        return null;
    }

    /** The user's form of that template and kid, made from the study template when missing; null for an unknown template. */
    public Form form(User u, long templateId, long kidId) {
        for (Form f : u.forms) if (f.templateId == templateId && f.kidId == kidId) return f;
        for (Element study : studies) {
            for (Element formular : children(study, "formular")) {
                if (Long.parseLong(formular.getAttribute("template_id")) != templateId) continue;
                Form f = new Form();
                f.id = nextId();
                f.templateId = templateId;
                f.kidId = kidId;
                f.studyId = Long.parseLong(study.getAttribute("id"));
                f.title = formular.getAttribute("title");
                f.xml = serialize(child(formular, "form"));
                u.forms.add(f);
                return f;
            }
        }
        return null;
    }

    // ----- helpers -----

    public synchronized long nextId() {
        return nextId++;
    }

    private void seen(String id) {
        try {
            nextId = Math.max(nextId, Long.parseLong(id) + 1);
        } catch (NumberFormatException e) {
            // not a number
        }
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static Date hoursFromNow(String hours) {
        return new Date(System.currentTimeMillis() + (long) (Double.parseDouble(hours.isEmpty() ? "0" : hours) * 3600000));
    }

    static String format(Date d, String pattern, String zone) {
        if (d == null) return "";
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(d);
    }

    static String berlin(Date d) {
        return format(d, "dd.MM.yyyy HH:mm", "Europe/Berlin");
    }

    private static String day(int daysFromNow) {
        return format(new Date(System.currentTimeMillis() + daysFromNow * 86400000L), "dd.MM.yyyy", "Europe/Berlin");
    }

    static Element child(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Child elements with that tag name (all for null). */
    static List<Element> children(Element e, String name) {
        List<Element> l = new ArrayList<>();
        if (e == null) return l;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) l.add((Element) n);
        }
        return l;
    }

    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? "" : c.getTextContent().trim();
    }

    static String serialize(Element e) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(e), new StreamResult(w));
            return w.toString().replaceAll(">\\s+<", "><");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
