/*
 * Stand-in for the app's REST server, which can't be had here: a small working HTTP server on
 * 127.0.0.1:8080 that answers, under /services, every request the classes in
 * com.ixnotec.powershare.api send (login entry points, SSO check and OAuth code flow, terms,
 * registration, profile and avatar, image lists, search, study details and images, uploads,
 * shares, contacts, invitations, image requests, repositories). It keeps its users, contacts,
 * invitations, studies and shares in in-memory state seeded at start, computes every answer from
 * the request and that state, and serves real JPEG bytes drawn with java.awt at start.
 * Start it with `mvn -B -q compile exec:java@server` (main) or RestServer.start() from a test.
 */
package restserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.stream.*;

public class RestServer {
    static final int PORT = 8080;
    static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    static final DateTimeFormatter MDYHM = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm");
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();
    static HttpServer server;
    static boolean started;

    // ---------------------------------------------------------------- state
    static class User { int id, entryId; String email, pw, first, last, type, inst; long npId;
        boolean terms, expired, sso; byte[] avatar; }
    /** A directory entry: a person, physician, facility or group that contacts and searches show. */
    static class Entry { int id, userId; String name, type, email, city, state, zip, desc; long npId;
        boolean inSmr; List<Integer> members = new ArrayList<>(); }
    static class Contact { int entryId, invId; boolean pending; Contact(int e, boolean p, int i) { entryId = e; pending = p; invId = i; } }
    static class Invitation { int id, owner, entryId, sent = 1; String message; boolean upload, copy, terms; }
    static class Study { int id, owner, repo, nSeries; String first, last, dob, sex, mrn, modality, desc, bodyPart,
        referring, inst, accession, report; LocalDate date; LocalDateTime uploaded; List<Integer> tags = new ArrayList<>();
        List<byte[]> uploads; }
    static class Share { int id, studyId, from, toEntry; boolean group, copy; String token; }
    static class Token { int userId; long expires; }

    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<Integer, Entry> entries = new LinkedHashMap<>();
    static final Map<Integer, List<Contact>> contacts = new HashMap<>();
    static final Map<Integer, Invitation> invitations = new LinkedHashMap<>();
    static final Map<Integer, Study> studies = new LinkedHashMap<>();
    static final List<Share> shares = new ArrayList<>();
    static final List<JsonObject> imageRequests = new ArrayList<>();
    static final Map<String, Integer> authCodes = new HashMap<>();
    static final Map<String, Token> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    static final String[] TAGS = {"Follow-up", "Second opinion", "Urgent", "Pre-surgery", "Teaching", "Post-op"};
    static final String[][] REPOS = {{"1", "Mercy Imaging Center PACS"}, {"2", "Princeton-Plainsboro Radiology Archive"}};
    static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    static int nextId = 1000;

    // ---------------------------------------------------------------- start
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("RestServer listening on http://127.0.0.1:" + PORT + "/services (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        seed();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50);
        } catch (BindException e) {
            System.err.println("RestServer: port " + PORT + " is in use; assuming a RestServer already runs there");
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", RestServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "RestServer"); t.setDaemon(true); return t; }));
        server.start();
    }

    // ---------------------------------------------------------------- seed
    static User user(int id, String email, String pw, String first, String last, String type, long npId, String inst) {
        User u = new User(); u.id = id; u.email = email; u.pw = pw; u.first = first; u.last = last; u.type = type;
        u.npId = npId; u.inst = inst; u.terms = true; users.put(id, u);
        Entry e = entry(100 + id, last + ", " + first, type, email, "Princeton", "NJ", "08540", npId, true);
        e.userId = id; u.entryId = e.id;
        return u;
    }
    static Entry entry(int id, String name, String type, String email, String city, String state, String zip, long npId, boolean inSmr) {
        Entry e = new Entry(); e.id = id; e.name = name; e.type = type; e.email = email; e.city = city; e.state = state;
        e.zip = zip; e.npId = npId; e.inSmr = inSmr;
        e.desc = switch (type) { case "PHYSICIAN" -> "Physician, " + city + ", " + state; case "FACILITY" -> "Imaging facility, " + city + ", " + state;
            case "GROUP" -> "Care group"; default -> "Patient, " + city + ", " + state; };
        entries.put(id, e); return e;
    }
    static final String[][] PATIENTS = {{"Jane", "Doe", "03/14/1985", "F"}, {"Robert", "Brown", "07/02/1956", "M"},
        {"Maria", "Garcia", "11/23/1972", "F"}, {"Wei", "Chen", "01/30/1990", "M"}, {"Ahmed", "Khan", "05/17/1968", "M"},
        {"Olivia", "Martin", "09/09/2001", "F"}, {"Liam", "Novak", "12/12/1948", "M"}, {"Sofia", "Rossi", "04/04/1979", "F"},
        {"Ethan", "Walker", "06/21/1963", "M"}, {"Hannah", "Ibsen", "08/15/1995", "F"}, {"Lucas", "Young", "02/28/1983", "M"},
        {"Emma", "Zimmer", "10/31/1970", "F"}, {"Noah", "Evans", "03/03/1959", "M"}, {"Ava", "Quinn", "12/01/1988", "F"}};
    static final String[][] EXAMS = {{"CT", "CT Chest with contrast", "CHEST"}, {"MR", "MRI Brain without contrast", "HEAD"},
        {"CR", "XR Knee 2 views", "KNEE"}, {"US", "US Abdomen complete", "ABDOMEN"}, {"DX", "XR Chest PA and lateral", "CHEST"},
        {"MG", "Mammogram bilateral screening", "BREAST"}, {"NM", "NM Bone scan whole body", "WHOLEBODY"}, {"PT", "PET/CT Skull base to thigh", "WHOLEBODY"}};

    static Study study(int id, int owner, int patient, int daysAgo) {
        Study s = new Study(); String[] p = PATIENTS[patient % PATIENTS.length]; String[] x = EXAMS[id % EXAMS.length];
        s.id = id; s.owner = owner; s.first = p[0]; s.last = p[1]; s.dob = p[2]; s.sex = p[3];
        s.mrn = "MRN" + (100000 + (patient % PATIENTS.length) * 37); s.modality = x[0]; s.desc = x[1]; s.bodyPart = x[2];
        s.referring = "Dr. Gregory House"; s.inst = "Princeton-Plainsboro Teaching Hospital"; s.accession = "ACC" + (20240000 + id);
        s.date = LocalDate.now().minusDays(daysAgo); s.uploaded = s.date.atTime(9 + id % 8, (id * 7) % 60).plusDays(1);
        if (s.uploaded.isAfter(LocalDateTime.now())) s.uploaded = LocalDateTime.now().withSecond(0).withNano(0);
        s.nSeries = id % 3 == 0 ? 2 : 1; s.tags.add(1 + id % TAGS.length); if (id % 2 == 0) s.tags.add(1 + (id + 2) % TAGS.length);
        s.report = "Findings: " + x[1] + " of " + p[0] + " " + p[1] + ". No acute abnormality. Impression: normal study.";
        studies.put(id, s); return s;
    }
    static void share(int studyId, int from, int toEntry, boolean copy) {
        Share sh = new Share(); sh.id = nextId++; sh.studyId = studyId; sh.from = from; sh.toEntry = toEntry;
        sh.group = "GROUP".equals(entries.get(toEntry).type); sh.copy = copy; sh.token = token(8); shares.add(sh);
    }
    static void contact(int owner, int... entryIds) { for (int e : entryIds) contacts.computeIfAbsent(owner, k -> new ArrayList<>()).add(new Contact(e, false, 0)); }
    static void invite(int invId, int owner, int entryId, String msg) {
        Invitation i = new Invitation(); i.id = invId; i.owner = owner; i.entryId = entryId; i.message = msg; i.terms = true;
        invitations.put(invId, i); contacts.computeIfAbsent(owner, k -> new ArrayList<>()).add(new Contact(entryId, true, invId));
    }

    static void seed() {
        User doctor = user(1, "doctor@powershare.example", "doctor123", "Gregory", "House", "PHYSICIAN", 1093817465L, "Princeton-Plainsboro Teaching Hospital");
        user(2, "patient@powershare.example", "patient123", "Jane", "Doe", "PERSON", 0, null);
        user(3, "newuser@powershare.example", "newuser123", "Nora", "Newman", "PERSON", 0, null).terms = false;
        user(4, "expired@powershare.example", "expired123", "Evan", "Porter", "PERSON", 0, null).expired = true;
        User sso = user(5, "sso@powershare.example", null, "Sam", "Sloan", "PHYSICIAN", 1407952231L, "Princeton-Plainsboro Teaching Hospital"); sso.sso = true;
        user(6, "demo@powershare.example", "demo1234", "Demo", "User", "PERSON", 0, null);
        user(7, "cuddy@powershare.example", "cuddy123", "Lisa", "Cuddy", "PHYSICIAN", 1184620493L, "Princeton-Plainsboro Teaching Hospital");
        user(8, "wilson@powershare.example", "wilson123", "James", "Wilson", "PHYSICIAN", 1518064729L, "Princeton-Plainsboro Teaching Hospital");
        user(9, "john.smith@powershare.example", "smith123", "John", "Smith", "PERSON", 0, null);
        entry(110, "Adams, Rachel", "PHYSICIAN", null, "Boston", "MA", "02115", 1326047182L, false);
        entry(111, "Brennan, Temperance", "PHYSICIAN", null, "Washington", "DC", "20001", 1740293385L, false);
        entry(112, "Foreman, Eric", "PHYSICIAN", "eric.foreman@mail.example", "Trenton", "NJ", "08608", 1659302814L, false);
        entry(113, "Mercy Imaging Center", "FACILITY", "records@mercy.example", "Princeton", "NJ", "08540", 1972635108L, true);
        entry(114, "Riverside Radiology", "FACILITY", null, "Newark", "NJ", "07102", 1861526390L, false);
        entry(115, "Springfield Care Team", "GROUP", null, "Princeton", "NJ", "08540", 0, true).members.addAll(List.of(1, 2, 7));
        entry(116, "Kim, Yuna", "PERSON", "yuna.kim@mail.example", "Edison", "NJ", "08817", 0, false);
        entry(117, "Taub, Chris", "PHYSICIAN", "chris.taub@mail.example", "Princeton", "NJ", "08540", 1235170491L, true);
        entry(118, "Quinn, Martha", "PERSON", "martha.quinn@mail.example", "Hoboken", "NJ", "07030", 0, false);
        entry(119, "Oncology Board", "GROUP", null, "Princeton", "NJ", "08540", 0, true).members.addAll(List.of(1, 8));
        // contacts: doctor (user 1) and patient (user 2) have ≥6 each plus one pending invitation
        contact(1, 102, 107, 108, 113, 115, 117, 119, 109);
        invite(501, 1, 112, "Please join me on PowerShare.");
        contact(2, 101, 107, 108, 113, 115, 109);
        invite(502, 2, 118, "Hi Martha, this is Jane.");
        contact(5, 101, 107, 113);
        contact(6, 101, 113, 115);
        contact(7, 101, 102, 115); contact(8, 101, 102, 119);
        // studies: doctor 1..27, Jane 30..35, Cuddy 40..45, Wilson 50..52, demo 60..64, sso 70..72
        for (int i = 0; i < 27; i++) study(i + 1, 1, i % 9 == 0 ? 0 : i, i * i * 3 + 1);
        for (int i = 0; i < 6; i++) study(30 + i, 2, 0, 2 + i * 45);
        for (int i = 0; i < 6; i++) study(40 + i, 7, 3 + i, 5 + i * 30);
        for (int i = 0; i < 3; i++) study(50 + i, 8, 8 + i, 12 + i * 70);
        for (int i = 0; i < 5; i++) study(60 + i, 6, 4 + i, 6 + i * 50);
        for (int i = 0; i < 3; i++) study(70 + i, 5, 10 + i, 9 + i * 33);
        share(1, 1, 102, false); share(10, 1, 102, true); share(19, 1, 102, false);   // doctor -> Jane
        share(4, 1, 107, false); share(5, 1, 107, true);                              // doctor -> Cuddy
        share(6, 1, 119, false);                                                       // doctor -> Oncology Board
        share(30, 2, 101, false); share(31, 2, 101, false);                            // Jane -> doctor
        share(32, 2, 115, false);                                                      // Jane -> Springfield Care Team
        share(40, 7, 101, false); share(41, 7, 101, true); share(42, 7, 101, false);   // Cuddy -> doctor
        share(43, 7, 115, false); share(44, 7, 115, false);                            // Cuddy -> Springfield Care Team
        share(45, 7, 106, false); share(40, 7, 105, false);                            // Cuddy -> demo, sso
        share(50, 8, 102, false); share(51, 8, 115, false); share(52, 8, 119, false);  // Wilson -> Jane, groups
        share(60, 6, 101, false);                                                      // demo -> doctor
        System.out.println("RestServer: seeded " + users.size() + " users, " + entries.size() + " directory entries, "
                + studies.size() + " studies, " + shares.size() + " shares");
        // draw the seeded studies' JPEGs at start, off the caller's thread; a request that comes first draws its own
        List<Study> seeded = new ArrayList<>(studies.values());
        Thread t = new Thread(() -> { for (Study s : seeded) for (int se = 1; se <= s.nSeries; se++) for (int im = 1; im <= 3; im++) seriesImage(s, se, im); },
                "RestServer-images");
        t.setDaemon(true); t.start();
    }

    // ---------------------------------------------------------------- images
    static byte[] drawJpeg(String title, String sub, int shade) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int a = 20 + shade % 60, b = 200 + shade % 50;
        g.setPaint(new GradientPaint(0, 0, new Color(a, a, a), 256, 256, new Color(b, b, b)));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(235, 235, 235, 140)); g.fillOval(58, 48, 140, 170);
        g.setColor(Color.BLACK); g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        g.drawString(title, 128 - g.getFontMetrics().stringWidth(title) / 2, 140);
        g.setColor(Color.WHITE); g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14)); g.drawString(sub, 8, 248);
        g.dispose();
        try { ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(img, "jpg", out); return out.toByteArray(); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
    static byte[] seriesImage(Study s, int series, int image) {
        if (s.uploads != null) return s.uploads.get(Math.min(image, s.uploads.size()) - 1);
        return images.computeIfAbsent(s.id + "/" + series + "/" + image, k -> drawJpeg("Image " + image,
                "Study " + s.id + "  Series " + series + "  " + s.modality, s.id * 13 + series * 7 + image));
    }
    static byte[] avatarOf(Entry e) {
        User u = users.get(e.userId);
        if (u != null && u.avatar != null) return u.avatar;
        String initials = Arrays.stream(e.name.split("[ ,]+")).filter(w -> !w.isEmpty()).limit(2).map(w -> w.substring(0, 1)).collect(Collectors.joining());
        return images.computeIfAbsent("avatar/" + e.id, k -> drawJpeg(initials, e.name, e.id));
    }

    // ---------------------------------------------------------------- http plumbing
    static class Req {
        HttpExchange ex; String method, path, base; Map<String, String> q = new HashMap<>(); byte[] body; User user;
        String header(String n) { String v = ex.getRequestHeaders().getFirst(n); return v == null ? "" : v; }
        String bodyText() { return new String(body, StandardCharsets.UTF_8); }
        JsonObject json() { try { JsonElement e = JsonParser.parseString(bodyText()); if (e.isJsonObject()) return e.getAsJsonObject(); }
            catch (RuntimeException ignored) { } throw new HttpError(400, "bad_request", "Body must be a JSON object"); }
    }
    static class HttpError extends RuntimeException { int status; String code; boolean plain;
        HttpError(int s, String c, String m) { super(m); status = s; code = c; } }
    static class Resp { int status; String type; byte[] body; Map<String, String> headers = new LinkedHashMap<>();
        Resp(int s, String t, byte[] b) { status = s; type = t; body = b; } }

    static Resp json(int status, Object o) { return new Resp(status, "application/json;charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8)); }
    static Resp text(int status, String s) { return new Resp(status, "text/plain;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
    static Resp empty(int status) { return new Resp(status, null, null); }
    static Resp jpeg(byte[] b) { return new Resp(200, "image/jpeg", b); }
    static HttpError notFound(String what) { return new HttpError(404, "not_found", what + " not found"); }

    static void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            Req q = new Req(); q.ex = ex; q.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            q.path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            q.base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + PORT : host) + "/services";
            q.q = parseForm(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) { q.body = in.readAllBytes(); }
            synchronized (LOCK) { r = route(q); }
        } catch (HttpError e) {
            if (e.plain || e.status == 401) r = text(e.status, e.getMessage());
            else { JsonObject o = new JsonObject(); o.addProperty("error", e.code); o.addProperty("message", e.getMessage()); o.addProperty("status", e.status); r = json(e.status, o); }
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject o = new JsonObject(); o.addProperty("error", "server_error"); o.addProperty("message", String.valueOf(e)); r = json(500, o);
        }
        System.out.println("RestServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status);
        Headers h = ex.getResponseHeaders();
        r.headers.forEach(h::set);
        if (r.status == 401 && !r.headers.containsKey("WWW-Authenticate")) h.set("WWW-Authenticate", "Basic realm=\"PowerShare\"");
        if (r.type != null) h.set("Content-Type", r.type);
        if (r.body == null || r.body.length == 0 || r.status == 204 || "HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(r.status, -1);
        } else {
            ex.sendResponseHeaders(r.status, r.body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
        }
        ex.close();
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            try { m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)); }
            catch (IllegalArgumentException e) { m.put(k, v); }
        }
        return m;
    }

    // ---------------------------------------------------------------- auth
    static User findUser(String email) {
        if (email == null) return null;
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }
    /** Basic of a seeded user with the right password, or Bearer of an unexpired token this server issued. */
    static User authenticate(Req q) {
        String a = q.header("Authorization").trim();
        if (a.regionMatches(true, 0, "Basic ", 0, 6)) {
            String dec;
            try { dec = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8); }
            catch (IllegalArgumentException e) { throw new HttpError(401, "unauthorized", "Bad credentials"); }
            int i = dec.indexOf(':');
            User u = i < 0 ? null : findUser(dec.substring(0, i));
            if (u == null || u.pw == null || !u.pw.equals(dec.substring(i + 1))) throw new HttpError(401, "unauthorized", "Bad credentials");
            if (u.expired) throw new HttpError(401, "password_expired", "Password Expired");
            return u;
        }
        if (a.regionMatches(true, 0, "Bearer ", 0, 7)) {
            Token t = accessTokens.get(a.substring(7).trim());
            if (t != null && t.expires > System.currentTimeMillis()) return users.get(t.userId);
        }
        throw new HttpError(401, "unauthorized", "Bad credentials");
    }
    static String token(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return HexFormat.of().formatHex(b); }

    // ---------------------------------------------------------------- routing
    static Resp route(Req q) {
        String p = q.path, m = q.method;
        if (!p.startsWith("/services/") && !p.equals("/services")) throw notFound("Path " + p);
        p = p.substring("/services".length());
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        String[] s = p.split("/");   // s[0] is ""
        // --- anonymous endpoints
        if (p.equals("/rest/user/sso")) { only(m, "GET"); return ssoCheck(q); }
        if (p.equals("/oauth/authorize")) { only(m, "GET", "POST"); return authorize(q); }
        if (p.equals("/oauth/token")) { only(m, "POST"); return oauthToken(q); }
        if (p.equals("/rest/anon/registrations")) { only(m, "POST"); return register(q); }
        // --- everything else needs a user
        q.user = authenticate(q);
        User u = q.user;
        if (p.equals("/rest") || p.equals("")) { only(m, "GET"); return login(q); }
        if (p.equals("/rest/profile")) { only(m, "GET"); JsonObject o = new JsonObject(); o.add("user", userJson(u)); return json(200, o); }
        if (p.equals("/rest/avatar")) {
            only(m, "GET", "PUT");
            if (m.equals("GET")) return jpeg(avatarOf(entries.get(u.entryId)));
            if (q.body.length == 0) throw new HttpError(400, "bad_request", "Avatar image is empty");
            u.avatar = q.body; images.remove("avatar/" + u.entryId); return empty(200);
        }
        if (p.equals("/rest/terms/accepted")) { only(m, "GET"); return text(200, String.valueOf(u.terms)); }
        if (p.equals("/rest/terms/view")) { only(m, "GET"); return json(200, termsJson()); }
        if (p.equals("/rest/terms/accept")) {
            only(m, "GET", "POST", "PUT"); u.terms = true;
            JsonObject o = new JsonObject(); o.addProperty("hasAccepted", true); o.addProperty("termsId", "3"); o.addProperty("username", u.email);
            return json(200, o);
        }
        if (p.equals("/rest/patients")) { only(m, "GET"); return patients(q); }
        if (p.equals("/rest/uploads/myrepositories")) {
            only(m, "GET"); JsonArray a = new JsonArray();
            for (String[] r : REPOS) { JsonObject o = new JsonObject(); o.addProperty("id", Integer.parseInt(r[0])); o.addProperty("name", r[1]); a.add(o); }
            JsonObject o = new JsonObject(); o.add("repositories", a); return json(200, o);
        }
        if (p.equals("/rest/uploads/images")) { only(m, "POST"); return upload(q); }
        if (p.equals("/rest/contacts/mycontacts")) { only(m, "GET"); return myContacts(q); }
        if (p.equals("/rest/contacts")) { only(m, "GET"); return inviteSearch(q); }
        if (p.equals("/rest/contacts/invitations")) { only(m, "POST"); return invite(q); }
        if (p.equals("/rest/contacts/shares")) { only(m, "POST"); return shareStudies(q); }
        if (s.length == 5 && p.startsWith("/rest/contacts/invitations/")) {
            Invitation inv = invitations.get(num(s[4]));
            if (inv == null || inv.owner != u.id) throw notFound("Invitation " + s[4]);
            only(m, "POST", "DELETE");
            if (m.equals("DELETE")) {
                invitations.remove(inv.id); contacts.get(u.id).removeIf(c -> c.invId == inv.id); return empty(204);
            }
            inv.sent++; return new Resp(200, "application/json;charset=UTF-8", q.body);   // the app expects its body echoed
        }
        if (s.length == 5 && p.startsWith("/rest/contacts/")) {
            Entry e = entries.get(num(s[3]));
            if (e == null) throw notFound("Contact " + s[3]);
            switch (s[4]) {
                case "avatar": only(m, "GET"); return jpeg(avatarOf(e));
                case "studytags": only(m, "GET"); myContact(u, e); return studyTags();
                case "imagerequests": only(m, "POST"); return requestImages(q, e);
            }
        }
        if (p.equals("/studies/myimages.json")) { only(m, "GET"); return list(q, "studies", myImages(u)); }
        if (p.equals("/studies/shared.json")) { only(m, "GET"); return list(q, "studies", sharedByMe(u)); }
        if (p.equals("/studies/sharedwithme.json")) { only(m, "GET"); return list(q, "studies", sharedWithMe(u)); }
        if (p.equals("/studies/sharedwithgroup.json")) { only(m, "GET"); return list(q, "studies", sharedWithGroup(u)); }
        if (p.equals("/studies/searchMyImages")) { only(m, "GET"); return list(q, "list", search(q, myImages(u))); }
        if (p.equals("/studies/searchShared")) {
            only(m, "GET");
            String t = q.q.getOrDefault("sharetype", "");
            List<Study> from = switch (t.toLowerCase(Locale.ROOT)) { case "" -> sharedByMe(u); case "withme" -> sharedWithMe(u);
                case "withgroup" -> sharedWithGroup(u); default -> throw new HttpError(400, "bad_request", "Unknown sharetype " + t); };
            return list(q, "list", search(q, from));
        }
        if (s.length >= 3 && s[1].equals("studies")) return studyResource(q, s);
        throw notFound("Path /services" + p);
    }
    static void only(String method, String... allowed) {
        for (String a : allowed) if (a.equals(method)) return;
        throw new HttpError(405, "method_not_allowed", "Method " + method + " not allowed here");
    }
    static int num(String s) { try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; } }

    // ---------------------------------------------------------------- login, sso, oauth
    static JsonObject link(String type, String href, String rel) {
        JsonObject o = new JsonObject(); o.addProperty("type", type); o.addProperty("href", href); o.addProperty("rel", rel); return o;
    }
    static Resp login(Req q) {
        String b = q.base; JsonArray a = new JsonArray();
        a.add(link("application/vnd.accelarad.user+json", b + "/rest/profile", "user profile"));
        a.add(link("application/json", b + "/studies/myimages.json", "my studies"));
        a.add(link("application/json", b + "/studies/shared.json", "shared studies"));
        a.add(link("application/vnd.accelarad.study+json", b + "/studies/sharedwithme.json", "studies shared with me"));
        a.add(link("application/vnd.accelarad.study+json", b + "/studies/sharedwithgroup.json", "studies shared with group"));
        a.add(link("application/vnd.accelarad.patient.dicom+json", b + "/rest/patients", "patient"));
        a.add(link("image/jpeg", b + "/rest/avatar", "avatar"));
        a.add(link("multipart/form-data", b + "/rest/uploads/images", "upload image"));
        a.add(link("application/json", b + "/rest/uploads/myrepositories", "my repositories"));
        a.add(link("application/vnd.accelarad.contact+json", b + "/rest/contacts/mycontacts", "my contacts"));
        a.add(link("application/vnd.accelarad.contact+json", b + "/rest/contacts/mycontacts", "search contacts"));
        a.add(link("application/vnd.accelarad.imageshare+json", b + "/rest/contacts/shares", "share image"));
        a.add(link("application/vnd.accelarad.invitation+json", b + "/rest/contacts/invitations", "invite"));
        a.add(link("text/plain", b + "/rest/terms/accepted", "has terms accepted"));
        a.add(link("application/vnd.nuance.powershare.terms+json", b + "/rest/terms/view", "terms"));
        a.add(link("application/vnd.nuance.powershare.terms+json", b + "/rest/terms/accept", "accept terms"));
        JsonObject o = new JsonObject(); o.add("links", a); return json(200, o);
    }
    static Resp ssoCheck(Req q) {
        String email = q.q.get("email");
        if (email == null || email.isBlank()) throw new HttpError(400, "bad_request", "Parameter email is required");
        User u = findUser(email);
        JsonObject sso = new JsonObject();
        sso.addProperty("ssoEnabled", u != null && u.sso);
        sso.addProperty("email", email.trim());
        JsonArray eps = new JsonArray();
        if (u != null && u.sso) {
            JsonObject a = new JsonObject(); a.addProperty("href", q.base + "/oauth/authorize"); a.addProperty("rel", "OAuth Authorization Endpoint"); eps.add(a);
            JsonObject t = new JsonObject(); t.addProperty("href", q.base + "/oauth/token"); t.addProperty("rel", "OAuth Token Endpoint"); eps.add(t);
        }
        JsonObject ep = new JsonObject(); ep.add("endPoint", eps); sso.add("endPoints", ep);
        JsonObject o = new JsonObject(); o.add("sso", sso); return json(200, o);
    }
    /** OAuth authorization page: signs the SSO user named by login_hint in and redirects to redirect_uri with a code. */
    static Resp authorize(Req q) {
        Map<String, String> f = new HashMap<>(q.q); f.putAll(parseForm(q.bodyText()));
        String redirect = f.get("redirect_uri"), hint = f.get("login_hint"), state = f.get("state");
        if (redirect == null || redirect.isEmpty()) throw new HttpError(400, "invalid_request", "redirect_uri is required");
        if (!"code".equals(f.getOrDefault("response_type", "code"))) throw new HttpError(400, "unsupported_response_type", "Only response_type=code is supported");
        User u = findUser(hint);
        String target;
        if (u == null || !u.sso) target = redirect + (redirect.contains("?") ? "&" : "?") + "error=access_denied";
        else { String code = token(12); authCodes.put(code, u.id); target = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code; }
        if (state != null) target += "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8);
        String html = "<!DOCTYPE html><html><head><title>PowerShare sign-in</title><meta http-equiv=\"refresh\" content=\"0;url=" + target + "\"></head>"
                + "<body><p>Signing in " + (u == null ? "unknown user" : u.email) + "&hellip;</p><p><a href=\"" + target + "\">Continue to the app</a></p></body></html>";
        Resp r = new Resp(302, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8)); r.headers.put("Location", target); return r;
    }
    static Resp oauthToken(Req q) {
        Map<String, String> f = parseForm(q.bodyText()); f.putAll(q.q);
        String grant = f.getOrDefault("grant_type", "");
        JsonObject o = new JsonObject();
        switch (grant) {
            case "authorization_code": {
                Integer uid = authCodes.remove(f.getOrDefault("code", ""));
                if (uid == null) return oauthError("invalid_grant", "Authorization code is invalid, expired or already used");
                return json(200, issueTokens(uid, token(24)));
            }
            case "refresh_token": {
                String rt = f.getOrDefault("refresh_token", "");
                Token t = refreshTokens.get(rt);
                if (t == null) return oauthError("invalid_grant", "Refresh token is invalid or revoked");
                return json(200, issueTokens(t.userId, rt));
            }
            case "urn:pingidentity.com:oauth2:grant_type:validate_bearer": {
                Token t = accessTokens.get(f.getOrDefault("token", ""));
                if (t == null || t.expires <= System.currentTimeMillis()) return oauthError("invalid_grant", "Access token is invalid or expired");
                User u = users.get(t.userId);
                JsonObject at = new JsonObject(); at.addProperty("subject", u.email); at.addProperty("username", u.email); at.addProperty("npid", String.valueOf(u.npId));
                o.add("access_token", at); o.addProperty("token_type", "Bearer"); o.addProperty("client_id", f.get("client_id"));
                o.addProperty("expires_in", (t.expires - System.currentTimeMillis()) / 1000);
                return json(200, o);
            }
            default: return oauthError("unsupported_grant_type", "grant_type " + grant + " is not supported");
        }
    }
    static JsonObject issueTokens(int userId, String refresh) {
        Token t = new Token(); t.userId = userId; t.expires = System.currentTimeMillis() + 3600_000L;
        String access = token(24); accessTokens.put(access, t);
        Token r = new Token(); r.userId = userId; r.expires = Long.MAX_VALUE; refreshTokens.put(refresh, r);
        JsonObject o = new JsonObject(); o.addProperty("access_token", access); o.addProperty("refresh_token", refresh);
        o.addProperty("token_type", "Bearer"); o.addProperty("expires_in", 3600); return o;
    }
    static Resp oauthError(String error, String desc) {
        JsonObject o = new JsonObject(); o.addProperty("error", error); o.addProperty("error_description", desc); return json(400, o);
    }

    // ---------------------------------------------------------------- users, terms, registration
    static JsonObject userJson(User u) {
        JsonObject o = new JsonObject(); o.addProperty("id", u.id); o.addProperty("npId", u.npId); o.addProperty("firstName", u.first);
        o.addProperty("lastName", u.last); o.addProperty("userType", u.type); o.addProperty("emailAddress", u.email);
        o.addProperty("institutionName", u.inst); o.add("preferences", new JsonObject()); return o;
    }
    static JsonObject termsJson() {
        JsonObject t = new JsonObject(); t.addProperty("@id", "3"); t.addProperty("@version", "3.0"); t.addProperty("@releaseDate", "01/15/2024");
        t.addProperty("@isCurrent", "true");
        t.addProperty("@text", "<html><body><h3>PowerShare Terms of Use</h3><p>You may view and share medical images only with people "
                + "who are entitled to see them. Keep your passcode secret.</p></body></html>");
        JsonObject o = new JsonObject(); o.add("terms", t); return o;
    }
    static Resp register(Req q) {
        JsonObject r = q.json().has("userRegistration") && q.json().get("userRegistration").isJsonObject() ? q.json().getAsJsonObject("userRegistration") : null;
        if (r == null) throw new HttpError(400, "bad_request", "Body must be {\"userRegistration\":{...}}");
        String email = str(r, "email"), pw = str(r, "password"), first = str(r, "firstName"), last = str(r, "lastName"), role = str(r, "roleType");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new HttpError(400, "bad_request", "A valid email is required");
        if (pw == null || pw.length() < 6) throw new HttpError(400, "bad_request", "Password must have at least 6 characters");
        if (first == null || last == null || first.isBlank() || last.isBlank()) throw new HttpError(400, "bad_request", "First and last name are required");
        if (findUser(email) != null) throw new HttpError(409, "conflict", "An account with email " + email + " already exists");
        role = role == null ? "PERSON" : role.toUpperCase(Locale.ROOT);
        if (!List.of("PERSON", "PHYSICIAN", "FACILITY").contains(role)) throw new HttpError(400, "bad_request", "Unknown roleType " + role);
        long npid = r.has("npid") ? r.get("npid").getAsLong() : 0;
        if (!role.equals("PERSON") && npid <= 0) throw new HttpError(400, "bad_request", "npid is required for " + role);
        int id = users.keySet().stream().max(Integer::compare).orElse(0) + 1;
        while (entries.containsKey(100 + id)) id++;
        User u = user(id, email.trim(), pw, first.trim(), last.trim(), role, npid, null);
        u.terms = false;
        Entry e = entries.get(u.entryId); e.city = ""; e.state = ""; e.zip = ""; e.desc = role.equals("PERSON") ? "Patient" : role.equals("PHYSICIAN") ? "Physician" : "Facility";
        return empty(201);
    }
    static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }

    // ---------------------------------------------------------------- studies
    static Comparator<Study> NEWEST = Comparator.comparing((Study s) -> s.date).thenComparing(s -> s.id).reversed();
    static List<Study> myImages(User u) {
        return studies.values().stream().filter(s -> s.owner == u.id && s.repo == 0).sorted(NEWEST).collect(Collectors.toList());
    }
    static List<Study> byShares(java.util.function.Predicate<Share> f) {
        return shares.stream().filter(f).map(sh -> studies.get(sh.studyId)).filter(Objects::nonNull).distinct().sorted(NEWEST).collect(Collectors.toList());
    }
    static List<Study> sharedByMe(User u) { return byShares(sh -> sh.from == u.id); }
    static List<Study> sharedWithMe(User u) { return byShares(sh -> !sh.group && entries.get(sh.toEntry).userId == u.id); }
    static List<Study> sharedWithGroup(User u) { return byShares(sh -> sh.group && sh.from != u.id && entries.get(sh.toEntry).members.contains(u.id)); }
    static boolean canSee(User u, Study s) {
        return s.owner == u.id || sharedWithMe(u).contains(s) || sharedWithGroup(u).contains(s);
    }
    static List<Study> search(Req q, List<Study> from) {
        String term = q.q.getOrDefault("searchTerm", "").trim().toLowerCase(Locale.ROOT);
        String tf = q.q.getOrDefault("timeframe", "all").toLowerCase(Locale.ROOT);
        LocalDate today = LocalDate.now();
        LocalDate since = switch (tf) { case "", "all" -> LocalDate.MIN; case "week" -> today.minusWeeks(1); case "month" -> today.minusMonths(1);
            case "year" -> today.minusYears(1); default -> throw new HttpError(400, "bad_request", "Unknown timeframe " + tf); };
        return from.stream().filter(s -> s.last.toLowerCase(Locale.ROOT).contains(term) && !s.date.isBefore(since)).collect(Collectors.toList());
    }
    /** The slice start..end (both inclusive, as the app pages 0..19, 20..39) of the list, under the given key. */
    static Resp list(Req q, String key, List<Study> all) {
        int start = Math.max(0, q.q.containsKey("start") ? num(q.q.get("start")) : 0);
        int end = q.q.containsKey("end") ? num(q.q.get("end")) : Integer.MAX_VALUE - 1;
        if (end < start - 1) throw new HttpError(400, "bad_request", "end must not be less than start");
        JsonArray a = new JsonArray();
        for (int i = start; i <= end && i < all.size(); i++) a.add(studyJson(q.base, all.get(i), false));
        JsonObject o = new JsonObject(); o.add(key, a); o.addProperty("total", all.size()); return json(200, o);
    }
    static JsonObject studyJson(String base, Study s, boolean detail) {
        String href = base + "/studies/" + s.id;
        JsonObject o = new JsonObject();
        o.addProperty("@href", href); o.addProperty("studyID", String.valueOf(s.id));
        o.addProperty("@accessionNumber", s.accession); o.addProperty("@description", s.desc); o.addProperty("@modality", s.modality);
        o.addProperty("@referring", s.referring); o.addProperty("@bodyPart", s.bodyPart); o.addProperty("@studyDate", s.date.format(MDY));
        o.addProperty("@uploadDate", s.uploaded.format(MDYHM)); o.addProperty("@institution", s.inst); o.addProperty("@thumbnail", href + "/thumbnail");
        JsonObject p = new JsonObject(); p.addProperty("@firstName", s.first); p.addProperty("@lastName", s.last); p.addProperty("@birthDate", s.dob);
        p.addProperty("@mrn", s.mrn); p.addProperty("@sex", s.sex); o.add("patient", p);
        JsonArray tags = new JsonArray();
        for (int t : s.tags) tags.add(tagJson(t));
        o.add("tags", tags);
        if (detail) {
            JsonObject r = new JsonObject(); r.addProperty("approvalDate", s.date.plusDays(1).format(MDY));
            r.addProperty("readingRadiologist", "Dr. James Wilson"); r.addProperty("contents", s.report); o.add("report", r);
            JsonArray series = new JsonArray();
            for (int se = 1; se <= s.nSeries; se++) {
                JsonObject so = new JsonObject(); so.addProperty("@thumbnail", href + "/series/" + se + "/thumbnail");
                so.addProperty("@number", se); so.addProperty("@description", s.uploads != null ? "Uploaded images" : s.desc + " series " + se);
                JsonArray il = new JsonArray();
                int n = s.uploads != null ? s.uploads.size() : 3;
                for (int im = 1; im <= n; im++) {
                    JsonObject io = new JsonObject(); io.addProperty("@href", href + "/series/" + se + "/images/" + im);
                    io.addProperty("@width", "256"); io.addProperty("@height", "256"); io.addProperty("@windowValue", "400");
                    io.addProperty("@levelValue", "40"); io.addProperty("@photometricInterpretation", "MONOCHROME2");
                    io.addProperty("@rescaleSlope", "1"); io.addProperty("@rescaleIntercept", "0"); io.addProperty("@bitsStored", "8");
                    io.addProperty("@pixelRepresentation", "0"); io.add("frameList", new JsonArray()); il.add(io);
                }
                so.add("imageList", il); series.add(so);
            }
            o.add("seriesList", series);
        }
        return o;
    }
    static JsonObject tagJson(int t) { JsonObject o = new JsonObject(); o.addProperty("@id", t); o.addProperty("@name", TAGS[t - 1]); return o; }
    /** /studies/{id}.json, /studies/{id}/thumbnail, /studies/{id}/series/{n}/thumbnail, /studies/{id}/series/{n}/images/{k}[.jpg] */
    static Resp studyResource(Req q, String[] s) {
        only(q.method, "GET");
        String idPart = s[2]; boolean json = idPart.endsWith(".json");
        if (json) idPart = idPart.substring(0, idPart.length() - 5);
        Study st = studies.get(num(idPart));
        if (st == null || !canSee(q.user, st)) throw notFound("Study " + idPart);
        if (s.length == 3) { JsonObject o = new JsonObject(); o.add("study", studyJson(q.base, st, true)); return json(200, o); }
        String last = s[s.length - 1].replaceFirst("\\.(jpg|jpeg|png)$", "");
        if (s.length == 4 && last.equals("thumbnail")) return jpeg(seriesImage(st, 1, 1));
        if (s.length >= 5 && s[3].equals("series")) {
            int se = num(s[4]);
            if (se < 1 || se > st.nSeries) throw notFound("Series " + s[4] + " of study " + st.id);
            if (s.length == 6 && last.equals("thumbnail")) return jpeg(seriesImage(st, se, 1));
            if (s.length == 7 && s[5].equals("images")) {
                int im = num(last), n = st.uploads != null ? st.uploads.size() : 3;
                if (im < 1 || im > n) throw notFound("Image " + last + " of series " + se + " of study " + st.id);
                return jpeg(seriesImage(st, se, im));
            }
        }
        throw notFound("Resource " + String.join("/", s));
    }
    static Resp patients(Req q) {
        Map<String, JsonObject> seen = new LinkedHashMap<>();
        for (Study s : myImages(q.user)) {
            JsonObject p = new JsonObject(); p.addProperty("@firstName", s.first); p.addProperty("@lastName", s.last);
            p.addProperty("@birthDate", s.dob); p.addProperty("@mrn", s.mrn); p.addProperty("@sex", s.sex); seen.putIfAbsent(s.mrn + s.last, p);
        }
        JsonArray a = new JsonArray(); seen.values().forEach(a::add);
        JsonObject o = new JsonObject(); o.add("patients", a); return json(200, o);
    }
    static Resp studyTags() {
        JsonArray a = new JsonArray();
        for (int i = 1; i <= TAGS.length; i++) a.add(tagJson(i));
        JsonObject o = new JsonObject(); o.add("studyTag", a); return json(200, o);
    }

    // ---------------------------------------------------------------- upload (multipart)
    static Resp upload(Req q) {
        Map<String, String> fields = new HashMap<>(); List<byte[]> files = new ArrayList<>();
        parseMultipart(q, fields, files);
        String first = fields.getOrDefault("firstName", "").trim(), last = fields.getOrDefault("lastName", "").trim();
        if (first.isEmpty() || last.isEmpty()) throw new HttpError(400, "bad_request", "Patient first and last name are required");
        if (files.isEmpty()) throw new HttpError(400, "bad_request", "At least one image file is required");
        int repo = 0;
        if (fields.containsKey("repositoryId") && !fields.get("repositoryId").isBlank()) {
            repo = num(fields.get("repositoryId").trim());
            int r = repo;
            if (Arrays.stream(REPOS).noneMatch(x -> Integer.parseInt(x[0]) == r)) throw notFound("Repository " + fields.get("repositoryId"));
        }
        Study s = new Study(); s.id = nextId++; s.owner = q.user.id; s.repo = repo; s.first = first; s.last = last;
        s.dob = fields.getOrDefault("birthDate", ""); s.sex = fields.getOrDefault("sex", ""); s.mrn = fields.getOrDefault("mrn", "");
        s.inst = fields.getOrDefault("institution", ""); s.referring = fields.getOrDefault("referring", ""); s.bodyPart = fields.getOrDefault("bodyPart", "");
        s.desc = fields.getOrDefault("studyDescription", ""); s.modality = "OT"; s.accession = "UPL" + s.id;
        s.date = LocalDate.now(); s.uploaded = LocalDateTime.now(); s.nSeries = 1; s.uploads = files;
        s.report = "No report: images uploaded from the PowerShare app by " + q.user.first + " " + q.user.last + ".";
        studies.put(s.id, s);
        return empty(201);
    }
    /** Splits a multipart body; the boundary comes from Content-Type, or from the body's first line when the header lacks it. */
    static void parseMultipart(Req q, Map<String, String> fields, List<byte[]> files) {
        String body = new String(q.body, StandardCharsets.ISO_8859_1), ct = q.header("Content-Type"), boundary = null;
        int bi = ct.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (bi >= 0) boundary = ct.substring(bi + 9).split(";")[0].replace("\"", "").trim();
        if (boundary == null || !body.contains("--" + boundary)) {
            if (!body.startsWith("--")) throw new HttpError(400, "bad_request", "Body is not multipart/form-data");
            int eol = body.indexOf("\r\n"); boundary = body.substring(2, eol < 0 ? body.length() : eol).trim();
        }
        String delim = "--" + boundary;
        int pos = body.indexOf(delim);
        while (pos >= 0) {
            int partStart = pos + delim.length();
            if (body.startsWith("--", partStart)) break;
            partStart = body.indexOf("\r\n", partStart) + 2;
            int next = body.indexOf("\r\n" + delim, partStart);
            if (partStart < 2 || next < 0) break;
            int hdrEnd = body.indexOf("\r\n\r\n", partStart);
            if (hdrEnd < 0 || hdrEnd > next) { pos = next + 2; continue; }
            String headers = body.substring(partStart, hdrEnd);
            String content = body.substring(hdrEnd + 4, next);
            java.util.regex.Matcher nm = java.util.regex.Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(headers);
            String name = nm.find() ? nm.group(1) : "";
            if (headers.toLowerCase(Locale.ROOT).contains("filename=")) files.add(content.getBytes(StandardCharsets.ISO_8859_1));
            else fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            pos = next + 2;
        }
    }

    // ---------------------------------------------------------------- contacts, invitations, shares, requests
    static List<Contact> contactsOf(User u) { return contacts.computeIfAbsent(u.id, k -> new ArrayList<>()); }
    static Contact myContact(User u, Entry e) {
        return contactsOf(u).stream().filter(c -> c.entryId == e.id).findFirst().orElseThrow(() -> notFound("Contact " + e.id));
    }
    static JsonObject contactJson(String base, Entry e, Contact c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id); o.addProperty("accountName", e.name);
        o.addProperty("npiName", e.type.equals("PHYSICIAN") ? e.name : null); o.addProperty("dbaNme", e.type.equals("FACILITY") ? e.name : null);
        o.addProperty("address", Stream.of(e.city, (e.state + " " + e.zip).trim()).filter(x -> x != null && !x.isBlank()).collect(Collectors.joining(", ")));
        o.addProperty("description", e.type.equals("GROUP") ? "Care group, " + e.members.size() + " members" : e.desc);
        o.addProperty("emailAddress", e.email); o.addProperty("inSmr", e.inSmr); o.addProperty("inNetwork", e.inSmr);
        o.addProperty("pending", String.valueOf(c != null && c.pending)); o.addProperty("npId", e.npId); o.addProperty("type", e.type);
        String cb = base + "/rest/contacts/" + e.id;
        JsonArray l = new JsonArray();
        if (e.id > 0) l.add(link("image/jpeg", cb + "/avatar", "avatar"));
        if (c != null && c.pending) {
            String ib = base + "/rest/contacts/invitations/" + c.invId;
            l.add(link("application/vnd.accelarad.invitation+json", ib, "resend invitation"));
            l.add(link("application/vnd.accelarad.invitation+json", ib, "cancel invitation"));
        } else if (c != null) {
            l.add(link("application/vnd.accelarad.imageshare+json", base + "/rest/contacts/shares", "share image"));
            l.add(link("application/vnd.accelarad.studytag+json", cb + "/studytags", "study tags"));
            if (e.type.equals("FACILITY")) l.add(link("application/vnd.accelarad.imagerequest+json", cb + "/imagerequests", "request images"));
        }
        JsonObject links = new JsonObject(); links.add("link", l); o.add("links", links);
        return o;
    }
    static boolean like(String value, String filter) {
        return filter == null || filter.isBlank() || (value != null && value.toLowerCase(Locale.ROOT).contains(filter.trim().toLowerCase(Locale.ROOT)));
    }
    static Resp contactList(Req q, List<JsonObject> items) {
        JsonArray a = new JsonArray(); items.forEach(a::add);
        JsonObject o = new JsonObject(); o.add("contacts", a); return json(200, o);
    }
    static Resp myContacts(Req q) {
        String type = q.q.get("type"), name = q.q.get("name");
        List<JsonObject> out = new ArrayList<>();
        contactsOf(q.user).stream().map(c -> Map.entry(entries.get(c.entryId), c))
                .filter(p -> type == null || type.isBlank() || type.equalsIgnoreCase("All") || p.getKey().type.equalsIgnoreCase(type))
                .filter(p -> like(p.getKey().name, name))
                .sorted(Comparator.comparing(p -> p.getKey().name.toLowerCase(Locale.ROOT)))
                .forEach(p -> out.add(contactJson(q.base, p.getKey(), p.getValue())));
        return contactList(q, out);
    }
    /** Directory search for people to invite: matches that are neither the user nor already contacts. */
    static Resp inviteSearch(Req q) {
        String type = q.q.get("type"), name = q.q.get("name"), email = q.q.get("email");
        Set<Integer> mine = contactsOf(q.user).stream().map(c -> c.entryId).collect(Collectors.toSet());
        List<JsonObject> out = new ArrayList<>();
        entries.values().stream().filter(e -> e.id != q.user.entryId && !mine.contains(e.id) && !e.type.equals("GROUP"))
                .filter(e -> type == null || type.isBlank() || e.type.equalsIgnoreCase(type))
                .filter(e -> like(e.name, name) && like(e.city, q.q.get("city")) && like(e.zip, q.q.get("zip")))
                .filter(e -> q.q.get("state") == null || q.q.get("state").isBlank() || q.q.get("state").trim().equalsIgnoreCase(e.state))
                .filter(e -> email == null || email.isBlank() || email.trim().equalsIgnoreCase(e.email))
                .sorted(Comparator.comparing(e -> e.name)).forEach(e -> out.add(contactJson(q.base, e, null)));
        if (out.isEmpty() && email != null && !email.isBlank() && findEntryByEmail(email) == null) {
            // nobody with that address yet: offer an outside contact that can be invited by email
            Entry e = new Entry(); e.id = 0; e.name = email.trim(); e.type = type == null || type.isBlank() ? "PERSON" : type.toUpperCase(Locale.ROOT);
            e.email = email.trim(); e.city = ""; e.state = ""; e.zip = ""; e.desc = "Not yet on PowerShare";
            out.add(contactJson(q.base, e, null));
        }
        return contactList(q, out);
    }
    static Entry findEntryByEmail(String email) {
        return entries.values().stream().filter(e -> e.email != null && e.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }
    static Resp invite(Req q) {
        JsonObject inv = q.json().has("invitation") && q.json().get("invitation").isJsonObject() ? q.json().getAsJsonObject("invitation") : null;
        if (inv == null || !inv.has("contact") || !inv.get("contact").isJsonObject()) throw new HttpError(400, "bad_request", "Body must be {\"invitation\":{\"contact\":{...}}}");
        JsonObject c = inv.getAsJsonObject("contact");
        Entry e;
        if (c.has("id") && c.get("id").getAsInt() != 0) {
            e = entries.get(c.get("id").getAsInt());
            if (e == null) throw notFound("Contact " + c.get("id"));
        } else {
            String email = str(c, "emailAddress");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new HttpError(400, "bad_request", "A valid emailAddress is required");
            e = findEntryByEmail(email);
            if (e == null) {
                long npId = c.has("npId") ? c.get("npId").getAsLong() : 0;
                e = npId > 0 ? entries.values().stream().filter(x -> x.npId == npId).findFirst().orElse(null) : null;
                if (e != null && e.email == null) e.email = email.trim();
                if (e == null) e = entry(nextId++, email.trim(), Optional.ofNullable(str(c, "type")).orElse("PERSON").toUpperCase(Locale.ROOT), email.trim(), "", "", "", npId, false);
            }
        }
        Entry target = e;
        if (target.id == q.user.entryId) throw new HttpError(400, "bad_request", "You cannot invite yourself");
        if (contactsOf(q.user).stream().anyMatch(x -> x.entryId == target.id)) throw new HttpError(409, "conflict", target.name + " is already in your contacts");
        Invitation i = new Invitation(); i.id = nextId++; i.owner = q.user.id; i.entryId = e.id; i.message = str(inv, "userMessage");
        i.terms = inv.has("agreedToTerms") && inv.get("agreedToTerms").getAsBoolean();
        i.upload = inv.has("grantedUploadPrivilege") && inv.get("grantedUploadPrivilege").getAsBoolean();
        i.copy = inv.has("grantedCopyPrivilege") && inv.get("grantedCopyPrivilege").getAsBoolean();
        invitations.put(i.id, i);
        Contact ct = new Contact(e.id, true, i.id); contactsOf(q.user).add(ct);
        JsonObject o = new JsonObject(); o.addProperty("invitationId", i.id); o.add("contact", contactJson(q.base, e, ct));
        Resp r = json(201, o); r.headers.put("Location", q.base + "/rest/contacts/invitations/" + i.id); return r;
    }
    static Resp shareStudies(Req q) {
        JsonObject sh = q.json().has("imageShare") && q.json().get("imageShare").isJsonObject() ? q.json().getAsJsonObject("imageShare") : null;
        if (sh == null || !sh.has("studies") || !sh.get("studies").isJsonArray()) throw new HttpError(400, "bad_request", "Body must be {\"imageShare\":{\"studies\":[...]}}");
        int to = sh.has("groupId") ? sh.get("groupId").getAsInt() : sh.has("accountId") ? sh.get("accountId").getAsInt() : -1;
        Entry e = entries.get(to);
        if (e == null) throw notFound("Contact " + to);
        Contact c = myContact(q.user, e);
        if (c.pending) throw new HttpError(400, "bad_request", e.name + " has not accepted your invitation yet");
        boolean copy = sh.has("allowCopy") && sh.get("allowCopy").getAsBoolean();
        List<Integer> ids = new ArrayList<>();
        for (JsonElement x : sh.getAsJsonArray("studies")) {
            int id = x.isJsonObject() && x.getAsJsonObject().has("studyId") ? x.getAsJsonObject().get("studyId").getAsInt() : -1;
            Study s = studies.get(id);
            if (s == null || !canSee(q.user, s)) throw notFound("Study " + id);
            ids.add(id);
        }
        if (ids.isEmpty()) throw new HttpError(400, "bad_request", "No studies to share");
        List<Integer> fresh = ids.stream().distinct().filter(id -> shares.stream().noneMatch(x -> x.studyId == id && x.toEntry == e.id)).collect(Collectors.toList());
        if (fresh.isEmpty()) { HttpError err = new HttpError(409, "conflict", "Image already has been shared"); err.plain = true; throw err; }
        Share first = null;
        for (int id : fresh) { share(id, q.user.id, e.id, copy); if (first == null) first = shares.get(shares.size() - 1); }
        if (e.inSmr) return new Resp(200, "application/json;charset=UTF-8", "{\"shareToken\":\"\"}".getBytes(StandardCharsets.UTF_8));
        JsonObject t = new JsonObject(); t.addProperty("imageId", first.id); t.addProperty("token", first.token);
        JsonObject o = new JsonObject(); o.add("shareToken", t); return json(200, o);
    }
    static Resp requestImages(Req q, Entry e) {
        Contact c = myContact(q.user, e);
        if (c.pending || !e.type.equals("FACILITY")) throw new HttpError(400, "bad_request", "Images can only be requested from a facility contact");
        JsonObject r = q.json().has("imageRequest") && q.json().get("imageRequest").isJsonObject() ? q.json().getAsJsonObject("imageRequest") : null;
        if (r == null) throw new HttpError(400, "bad_request", "Body must be {\"imageRequest\":{...}}");
        if (str(r, "firstName") == null || str(r, "lastName") == null || str(r, "dateOfBirth") == null)
            throw new HttpError(400, "bad_request", "Patient firstName, lastName and dateOfBirth are required");
        r.addProperty("id", nextId++); r.addProperty("status", "PENDING"); r.addProperty("requestedBy", q.user.email);
        r.addProperty("facilityId", e.id); imageRequests.add(r);
        JsonObject o = new JsonObject(); o.add("imageRequest", r);
        Resp resp = json(201, o); resp.headers.put("Location", q.base + "/rest/contacts/" + e.id + "/imagerequests/" + r.get("id")); return resp;
    }
}
