// Stands in for the app's server (DoctorApi.API_HOST, which can't be reached here): a small working
// replacement on loopback that keeps its own state. Tests start it in-process; main() runs it alone.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

    static final String PATIENT = "患者", AMBASSADOR = "健康大使", BASEDOCTOR = "基层医生", UPPERDOCTOR = "上级医生";

    /** Handling groups of /v1/visits and /v1/visits/stat, by the caller's side of the visit. */
    private static final Map<String, List<String>> BASE_GROUPS = new LinkedHashMap<>();
    private static final Map<String, List<String>> UPPER_GROUPS = new LinkedHashMap<>();

    static {
        System.setProperty("java.awt.headless", "true");
        BASE_GROUPS.put("creating", Arrays.asList("visitCreated", "visitConfirmed", "visitProcessed"));
        BASE_GROUPS.put("handling", Arrays.asList("visitCommitted", "upperAccepted", "upperProcessed"));
        BASE_GROUPS.put("waitting", Arrays.asList("upperFeedbacked", "baseProcessed"));
        BASE_GROUPS.put("handled", Arrays.asList("baseFeedbacked"));
        BASE_GROUPS.put("retreated", Arrays.asList("upperRetreated"));
        UPPER_GROUPS.put("waitting", Arrays.asList("visitCommitted"));
        UPPER_GROUPS.put("handling", Arrays.asList("upperAccepted", "upperProcessed"));
        UPPER_GROUPS.put("handled", Arrays.asList("upperFeedbacked", "baseProcessed", "baseFeedbacked"));
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final HttpServer http;
    private final ExecutorService executor;

    private final JsonObject lists;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final List<JsonObject> friends = new ArrayList<>();
    private final List<JsonObject> visits = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private StubServer(int port) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json");
        JsonObject data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        in.close();
        lists = data;
        for (JsonElement u : data.getAsJsonArray("users")) {
            users.put(str(u.getAsJsonObject(), "_id"), u.getAsJsonObject());
        }
        for (JsonElement f : data.getAsJsonArray("friends")) {
            friends.add(f.getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.http.start();
            log("listening on " + server.url());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the value for the app's API host setting. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public synchronized String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized String lastCaptcha(String token) {
        return captchas.get(token);
    }

    public synchronized JsonObject userByMobile(String mobile) {
        JsonObject u = findByMobile(mobile);
        return u == null ? null : copy(u);
    }

    /** Visits as stored: patientId, basedoctorId, upperdoctorId are user ids. */
    public synchronized List<JsonObject> visits() {
        return copies(visits);
    }

    /** Friend records as stored: from and to are user ids. */
    public synchronized List<JsonObject> friends() {
        return copies(friends);
    }

    /** Bytes stored under a key (or under the download URL of a key), null when none. */
    public synchronized byte[] file(String key) {
        String prefix = url() + "/files/";
        return files.get(key.startsWith(prefix) ? key.substring(prefix.length()) : key);
    }

    private static void log(String msg) {
        System.out.println("[stubserver] " + msg);
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super("code " + code);
            this.code = code;
        }
    }

    private static final class Req {
        String method, path, token;
        JsonObject me;
        final Map<String, List<String>> fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        String f(String name) {
            List<String> v = fields.get(name);
            return v == null ? null : v.get(0);
        }

        String need(String name) {
            String v = f(name);
            if (v == null || v.trim().isEmpty()) throw new Fail(812);
            return v;
        }

        void add(String name, String value) {
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] bytes;
                synchronized (this) {
                    bytes = files.get(path.substring("/files/".length()));
                }
                send(ex, bytes == null ? 404 : 200, contentType(path), bytes == null ? new byte[0] : bytes);
                return;
            }
            Req r = parse(ex, path);
            JsonObject out;
            synchronized (this) {
                try {
                    if (r.path.equals("/v1/captcha") || r.path.equals("/v1/nhfpc/doctorsearchVerifyCode")) {
                        send(ex, 200, "image/png", captcha(r));
                        return;
                    }
                    JsonElement data = route(r);
                    if (data == null) {
                        send(ex, 404, "text/plain", new byte[0]);
                        return;
                    }
                    out = new JsonObject();
                    out.addProperty("code", 0);
                    out.addProperty("msg", "ok");
                    out.add("data", data);
                } catch (Fail f) {
                    out = new JsonObject();
                    out.addProperty("code", f.code);
                    out.addProperty("msg", "error " + f.code);
                }
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".mp4") || name.endsWith(".m4a")) return "audio/mp4";
        return "application/octet-stream";
    }

    private Req parse(HttpExchange ex, String path) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = path;
        r.token = ex.getRequestHeaders().getFirst("Authorization");
        parseForm(r, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(r, new String(body, StandardCharsets.UTF_8));
        } else if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(r, body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        }
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(Req r, String form) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) r.add(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Retrofit 1.9 parts: Content-Disposition (name, filename for files), other headers, blank line, bytes. */
    private static void parseMultipart(Req r, byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (pos >= -2) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delimiter, headersEnd + 4);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            if (fileName != null) {
                r.files.put(fileName, content);
            } else if (name != null) {
                r.add(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        String key = " " + param + "=\"";
        int i = headers.indexOf(key);
        return i < 0 ? null : headers.substring(i + key.length(), headers.indexOf('"', i + key.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- routes

    private JsonElement route(Req r) {
        String call = r.method + " " + r.path;
        switch (call) {
            case "POST /v1/authCode":
                return authCode(r);
            case "POST /v1/loginAuthCode":
                return login(r);
        }
        r.me = tokens.containsKey(r.token) ? users.get(tokens.get(r.token)) : null;
        if (r.me == null) throw new Fail(900);
        switch (call) {
            case "PUT /v1/user/base":
                return validate(r, "identity", AMBASSADOR, false);
            case "POST /v1/nhfpc/doctorsearch":
                return validate(r, "qualification", BASEDOCTOR, true);
            case "GET /v1/hospitals":
            case "GET /v1/stations":
            case "GET /v1/departments":
            case "GET /v1/diacrisis":
                String name = r.path.substring("/v1/".length());
                return obj(name, lists.get(name));
            case "PUT /v1/user/infoWithAvatar":
                return updateInfo(r);
            case "POST /v1/friends/contactFriends":
                return contactFriends(r);
            case "GET /v1/users":
                return searchUsers(r);
            case "POST /v1/friends":
                return askFriend(r);
            case "GET /v1/friends":
                return myFriends(r, false);
            case "GET /v1/friends/accepted/upperDoctor":
                return myFriends(r, true);
            case "PUT /v1/friends":
                return answerFriend(r);
            case "POST /v1/visit/mobile":
                checkSms(mobile(r.f("mobile")), r.f("code"));
                return newVisit(r, patientByMobile(r.f("mobile")));
            case "POST /v1/visit/clinicCardNo":
                return newVisit(r, patientByCard(r.need("clinicCardNo")));
            case "PUT /v1/visit/confirm":
                return confirmVisit(r);
            case "PUT /v1/visit/data/text":
            case "PUT /v1/visit/data/image":
            case "PUT /v1/visit/data/audio":
            case "PUT /v1/visit/data/box":
                return addItem(r, r.path.substring("/v1/visit/data/".length()));
            case "PUT /v1/visit/processe":
                return move(r, "basedoctorId", "visitProcessed", "visitConfirmed", "visitProcessed");
            case "PUT /v1/visit/commit":
                return commit(r);
            case "PUT /v1/visit/upper/accept":
                return move(r, "upperdoctorId", "upperAccepted", "visitCommitted");
            case "PUT /v1/visit/upper/retreat":
                return move(r, "upperdoctorId", "upperRetreated", "visitCommitted");
            case "PUT /v1/visit/upper/processe":
                return move(r, "upperdoctorId", "upperProcessed", "upperAccepted", "upperProcessed");
            case "PUT /v1/visit/upper/feedback":
                return feedback(r, "upperdoctorId", "upper", "upperFeedbacked", "upperAccepted", "upperProcessed");
            case "PUT /v1/visit/base/processe":
                return move(r, "basedoctorId", "baseProcessed", "upperFeedbacked");
            case "PUT /v1/visit/base/feedback":
                return feedback(r, "basedoctorId", "base", "baseFeedbacked", "upperFeedbacked", "baseProcessed");
            case "GET /v1/visits":
                return visitList(r);
            case "GET /v1/visits/stat":
                return visitStat(r);
            case "POST /qiniu/downloadurl":
                return downloadUrl(r);
            case "PUT /v1/android/register":
                r.me.addProperty("deviceToken", r.need("deviceToken"));
                return new JsonObject();
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- login, captcha, profile

    private static String mobile(String mobile) {
        if (mobile == null || !mobile.matches("[0-9]{11}")) throw new Fail(806);
        return mobile;
    }

    private void checkSms(String mobile, String code) {
        if (code == null || !code.equals(smsCodes.get(mobile))) throw new Fail(809);
    }

    private JsonElement authCode(Req r) {
        String mobile = mobile(r.f("mobile"));
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        log("SMS code for " + mobile + ": " + code);
        return new JsonObject();
    }

    private JsonElement login(Req r) {
        String mobile = mobile(r.f("mobile"));
        checkSms(mobile, r.f("code"));
        JsonObject user = findByMobile(mobile);
        if (user == null) {
            user = newUser(mobile);
        }
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, str(user, "_id"));
        JsonObject data = obj("token", new JsonPrimitive(token));
        data.add("user", user);
        return data;
    }

    private byte[] captcha(Req r) {
        if (!tokens.containsKey(r.token)) throw new Fail(900);
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(chars.charAt(random.nextInt(chars.length())));
        captchas.put(r.token, code.toString());
        log("captcha for token " + r.token + ": " + code);

        BufferedImage img = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(235, 240, 245));
        g.fillRect(0, 0, 120, 44);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 6; i++) g.drawLine(random.nextInt(120), random.nextInt(44), random.nextInt(120), random.nextInt(44));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(160)));
            g.drawString(String.valueOf(code.charAt(i)), 10 + i * 26, 32 + random.nextInt(6) - 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Ambassador (/v1/user/base) and qualification (/v1/nhfpc/doctorsearch) checks. */
    private JsonElement validate(Req r, String idField, String userType, boolean available) {
        String[] names = {"firstName", "province", "city", "institutions", idField};
        for (String name : names) r.need(name);
        String code = captchas.get(r.token), given = r.f("verificationCode");
        if (code == null || given == null || !code.equalsIgnoreCase(given.trim())) throw new Fail(800);
        for (String name : names) r.me.addProperty(name, r.f(name));
        r.me.addProperty("userType", userType);
        r.me.addProperty("confirmed", true);
        r.me.addProperty("available", available);
        return obj("user", r.me);
    }

    private JsonElement updateInfo(Req r) {
        String[] names = {"department", "specialist", "title", "userType", "specialtyIntroduction", "selfIntroduction"};
        for (String name : names) {
            if (r.f(name) != null) r.me.addProperty(name, r.f(name));
        }
        for (Map.Entry<String, byte[]> file : r.files.entrySet()) {
            r.me.addProperty("avatar", store("avatar", file.getKey(), ".jpg", file.getValue()));
        }
        return obj("user", r.me);
    }

    // ---------------------------------------------------------------- friends

    private JsonElement contactFriends(Req r) {
        JsonArray found = new JsonArray();
        for (List<String> values : r.fields.values()) {
            for (String value : String.join(",", values).split("[,;]")) {
                String digits = value.replaceAll("[^0-9]", "");
                if (digits.length() < 11) continue;
                JsonObject u = findByMobile(digits.substring(digits.length() - 11));
                if (u != null && u != r.me && !PATIENT.equals(str(u, "userType")) && !found.contains(u)) found.add(u);
            }
        }
        return obj("friends", found);
    }

    private JsonElement searchUsers(Req r) {
        JsonArray found = new JsonArray();
        String keyword = r.f("keyword") == null ? "" : r.f("keyword").trim();
        for (JsonObject u : users.values()) {
            if (keyword.equals(str(u, "mobile")) && !PATIENT.equals(str(u, "userType"))) found.add(u);
        }
        return obj("users", found);
    }

    private JsonObject friendBetween(String a, String b) {
        for (JsonObject f : friends) {
            if ((a.equals(str(f, "from")) && b.equals(str(f, "to"))) || (b.equals(str(f, "from")) && a.equals(str(f, "to")))) return f;
        }
        return null;
    }

    private JsonElement askFriend(Req r) {
        JsonObject to = users.get(r.need("to"));
        if (to == null) throw new Fail(613);
        String me = str(r.me, "_id"), other = str(to, "_id");
        if (me.equals(other)) throw new Fail(614);
        JsonObject f = friendBetween(me, other);
        if (f != null && "accepted".equals(str(f, "status"))) throw new Fail(615);
        if (f != null && "requested".equals(str(f, "status"))) throw new Fail(614);
        if (f == null) {
            f = new JsonObject();
            f.addProperty("_id", newId());
            f.addProperty("__v", 0);
            friends.add(f);
        }
        f.addProperty("from", me);
        f.addProperty("to", other);
        f.addProperty("status", "requested");
        f.addProperty("createdAt", now());
        return copy(f);
    }

    private JsonElement myFriends(Req r, boolean upperOnly) {
        String me = str(r.me, "_id");
        String status = upperOnly ? "accepted" : r.f("status");
        JsonArray list = new JsonArray();
        for (int i = friends.size() - 1; i >= 0; i--) {
            JsonObject f = friends.get(i);
            boolean mine = me.equals(str(f, "from")) || me.equals(str(f, "to"));
            if (!mine || (status != null && !status.equals(str(f, "status")))) continue;
            String other = me.equals(str(f, "from")) ? str(f, "to") : str(f, "from");
            if (upperOnly && !UPPERDOCTOR.equals(str(users.get(other), "userType"))) continue;
            JsonObject out = copy(f);
            out.add("from", users.get(str(f, "from")));
            out.add("to", users.get(str(f, "to")));
            list.add(out);
        }
        return obj("friends", list);
    }

    private JsonElement answerFriend(Req r) {
        String id = r.need("id"), status = r.need("status");
        JsonObject f = null;
        for (JsonObject each : friends) {
            if (id.equals(str(each, "_id"))) f = each;
        }
        if (f == null) throw new Fail(610);
        if (!str(r.me, "_id").equals(str(f, "to"))) throw new Fail(603);
        if (!"requested".equals(str(f, "status"))) throw new Fail(617);
        if (!status.equals("accepted") && !status.equals("rejected")) throw new Fail(611);
        f.addProperty("status", status);
        return copy(f);
    }

    // ---------------------------------------------------------------- visits

    private JsonObject patientByMobile(String mobile) {
        JsonObject p = findByMobile(mobile);
        if (p == null) {
            p = newUser(mobile);
            p.addProperty("userType", PATIENT);
        }
        if (str(p, "clinicCardNo") == null) {
            p.addProperty("clinicCardNo", "8" + String.format("%011d", Math.floorMod(random.nextLong(), 100000000000L)));
        }
        return p;
    }

    private JsonObject patientByCard(String cardNo) {
        for (JsonObject u : users.values()) {
            if (cardNo.equals(str(u, "clinicCardNo"))) return u;
        }
        throw new Fail(604);
    }

    private JsonElement newVisit(Req r, JsonObject patient) {
        JsonObject v = new JsonObject();
        v.addProperty("_id", newId());
        v.addProperty("status", "visitCreated");
        v.addProperty("createdAt", now());
        v.addProperty("patientId", str(patient, "_id"));
        v.addProperty("basedoctorId", str(r.me, "_id"));
        v.add("data", new JsonArray());
        v.addProperty("payAmount", 0);
        v.addProperty("__v", 0);
        visits.add(v);
        return obj("visit", visitOut(v));
    }

    private JsonObject visitOut(JsonObject v) {
        JsonObject out = copy(v);
        for (String role : new String[]{"patientId", "basedoctorId", "upperdoctorId"}) {
            if (v.has(role)) out.add(role, users.get(str(v, role)));
        }
        return out;
    }

    private JsonObject visit(Req r, String role) {
        String id = r.need("id");
        for (JsonObject v : visits) {
            if (id.equals(str(v, "_id"))) {
                for (String each : role.split("\\|")) {
                    if (str(r.me, "_id").equals(str(v, each))) return v;
                }
                throw new Fail(603);
            }
        }
        throw new Fail(604);
    }

    private JsonElement confirmVisit(Req r) {
        JsonObject v = visit(r, "basedoctorId");
        if (!"visitCreated".equals(str(v, "status"))) throw new Fail(611);
        JsonObject patient = users.get(str(v, "patientId"));
        for (String name : new String[]{"firstName", "sex", "birthday", "mobile"}) {
            if (r.f(name) != null) patient.addProperty(name, r.f(name));
        }
        v.addProperty("status", "visitConfirmed");
        return obj("visit", visitOut(v));
    }

    private JsonElement addItem(Req r, String type) {
        JsonObject v = visit(r, "basedoctorId|upperdoctorId");
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.addProperty("content", type.equals("text") || type.equals("box") ? r.need("text") : r.f("text"));
        item.addProperty("sender", str(r.me, "_id"));
        item.addProperty("createdAt", now());
        String key = null;
        if (type.equals("image") || type.equals("audio")) {
            if (r.files.isEmpty()) throw new Fail(812);
            Map.Entry<String, byte[]> file = r.files.entrySet().iterator().next();
            key = type.equals("image") ? store("img", file.getKey(), ".jpg", file.getValue())
                    : store("rec", file.getKey(), ".mp4", file.getValue());
        } else if (type.equals("box")) {
            key = url() + "/files/" + store("box", "report.pdf", ".pdf", reportPdf(r.f("text")));
        }
        if (key != null) item.addProperty("url", key);
        v.getAsJsonArray("data").add(item);
        return obj("key", key == null ? null : new JsonPrimitive(key));
    }

    private JsonElement move(Req r, String role, String to, String... from) {
        moved(r, role, to, from);
        return obj("status", new JsonPrimitive(to));
    }

    private JsonObject moved(Req r, String role, String to, String... from) {
        JsonObject v = visit(r, role);
        if (!Arrays.asList(from).contains(str(v, "status"))) throw new Fail(611);
        v.addProperty("status", to);
        return v;
    }

    private JsonElement commit(Req r) {
        JsonObject v = visit(r, "basedoctorId");
        if (!Arrays.asList("visitProcessed", "upperRetreated").contains(str(v, "status"))) throw new Fail(611);
        String code = r.need("diacrisis");
        JsonObject diagnosis = null;
        for (JsonElement d : lists.getAsJsonArray("diacrisis")) {
            if (code.equals(str(d.getAsJsonObject(), "code"))) diagnosis = d.getAsJsonObject();
        }
        if (diagnosis == null) throw new Fail(604);
        JsonObject upper = users.get(r.need("upperDoctor"));
        if (upper == null || !UPPERDOCTOR.equals(str(upper, "userType"))) throw new Fail(613);
        v.addProperty("baseSiacrisisCode", code);
        v.addProperty("baseSiacrisisName", str(diagnosis, "name"));
        v.addProperty("upperdoctorId", str(upper, "_id"));
        v.addProperty("status", "visitCommitted");
        return obj("status", new JsonPrimitive("visitCommitted"));
    }

    /** Upper or base feedback; feedback text is optional (ambassador visits send none). */
    private JsonElement feedback(Req r, String role, String side, String to, String... from) {
        JsonObject v = moved(r, role, to, from);
        v.addProperty(side + "Feedback", r.f("feedback") == null ? "" : r.f("feedback"));
        v.addProperty(side + "FeedbackAt", now());
        if (side.equals("base")) {
            JsonArray picked = new JsonArray();
            List<String> values = r.fields.get("feedbackData");
            if (values != null) {
                for (String value : values) picked.add(new JsonPrimitive(Integer.parseInt(value)));
            }
            v.add("baseFeedbackData", picked);
        }
        return obj("status", new JsonPrimitive(to));
    }

    private List<JsonObject> myVisits(Req r, List<String> statuses) {
        boolean upper = UPPERDOCTOR.equals(str(r.me, "userType"));
        List<JsonObject> mine = new ArrayList<>();
        for (int i = visits.size() - 1; i >= 0; i--) {
            JsonObject v = visits.get(i);
            if (str(r.me, "_id").equals(str(v, upper ? "upperdoctorId" : "basedoctorId")) && statuses.contains(str(v, "status"))) {
                mine.add(v);
            }
        }
        return mine;
    }

    private Map<String, List<String>> groups(Req r) {
        return UPPERDOCTOR.equals(str(r.me, "userType")) ? UPPER_GROUPS : BASE_GROUPS;
    }

    private JsonElement visitList(Req r) {
        List<String> statuses = groups(r).get(r.f("handleStatus"));
        List<JsonObject> mine = statuses == null ? new ArrayList<JsonObject>() : myVisits(r, statuses);
        int page = r.f("page") == null ? 1 : Integer.parseInt(r.f("page"));
        int limit = r.f("limit") == null ? 10 : Integer.parseInt(r.f("limit"));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(page * limit, mine.size()); i++) {
            list.add(visitOut(mine.get(i)));
        }
        return obj("visits", list);
    }

    private JsonElement visitStat(Req r) {
        JsonObject stat = new JsonObject();
        for (String group : BASE_GROUPS.keySet()) {
            List<String> statuses = groups(r).get(group);
            stat.addProperty(group, statuses == null ? 0 : myVisits(r, statuses).size());
        }
        return obj("stat", stat);
    }

    // ---------------------------------------------------------------- files

    private JsonElement downloadUrl(Req r) {
        String key = r.need("key");
        if (key.startsWith("http")) return obj("url", new JsonPrimitive(key));
        if (!files.containsKey(key)) throw new Fail(604);
        return obj("url", new JsonPrimitive(url() + "/files/" + key));
    }

    private String store(String prefix, String fileName, String defaultExt, byte[] bytes) {
        int dot = fileName.lastIndexOf('.');
        String key = prefix + newId() + (dot >= 0 ? fileName.substring(dot) : defaultExt);
        files.put(key, bytes);
        return key;
    }

    /** A one-page PDF whose only text names the lab box barcode. */
    static byte[] reportPdf(String barcode) {
        String text = "BT /F1 20 Tf 72 720 Td (Lab report " + barcode + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject newUser(String mobile) {
        JsonObject u = new JsonObject();
        u.addProperty("_id", newId());
        u.addProperty("mobile", mobile);
        for (String name : new String[]{"firstName", "identity", "qualification", "province", "city", "institutions",
                "department", "specialist", "title", "specialtyIntroduction", "selfIntroduction"}) {
            u.addProperty(name, "");
        }
        u.addProperty("confirmed", false);
        u.addProperty("available", false);
        u.addProperty("createdAt", now());
        users.put(str(u, "_id"), u);
        return u;
    }

    private JsonObject findByMobile(String mobile) {
        for (JsonObject u : users.values()) {
            if (mobile.equals(str(u, "mobile"))) return u;
        }
        return null;
    }

    private String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, random.nextLong());
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    private JsonObject copy(JsonObject o) {
        return new JsonParser().parse(gson.toJson(o)).getAsJsonObject();
    }

    private List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) out.add(copy(o));
        return out;
    }
}
