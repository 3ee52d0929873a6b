// A small working replacement for the school server and the object store, for the tests and the
// start command. It is not the real service: it binds 127.0.0.1 on a free port, answers every path
// the app calls from the sample school in school.json and the request itself, draws the face
// pictures on request, hands out made-up object-store credentials whose endpoint is itself, and
// keeps what is posted (attendance records, bus positions) and put (photos) for the tests to read.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Static API for the tests: start() a server on a free loopback port, point
 * CommenConstants.URL_BASE_1 and URL_BASE_2 at url(), read back what the app sent, and set failure
 * knobs per path. Paths are written as the app's constants are, without a leading slash; a knob or
 * a hits() count for "a/b" also covers every path under "a/b/".
 */
public final class SchoolServer {

    // Sample serials (school.json "terminals").
    public static final String SN_FACE = "SN-FACE-0001";          // bound, face on, location on, manual report on
    public static final String SN_BUS = "SN-BUS-0002";            // bound, no face, location on
    public static final String SN_NO_LOCATION = "SN-NOLOC-0003";  // bound, location off
    public static final String SN_NO_BUSES = "SN-SCHOOL2-0004";   // bound to school 2, which has no lines or buses
    public static final String SN_UNBOUND = "SN-UNBOUND-0005";    // known, bindFlag false
    public static final String SN_UNKNOWN = "SN-NOT-IN-DATA";     // not in the data: findConfig gives data null

    public static final String SCHOOL_ID = "1001";
    public static final String SCHOOL2_ID = "1002";

    public static final String TEACHER = "t1001";                 // on the job, face picture, listen name
    public static final String TEACHER_LEFT = "t1002";            // isOnJob 2
    public static final String PUPIL = "s3001";                   // two parents, own face, rides line 11
    public static final String PUPIL_SIBLING = "s3002";           // shares parent p2001 with PUPIL, rides line 11
    public static final String PUPIL_BLANK_PARENT = "s3003";      // first parent's face is blank, rides line 12
    public static final String PUPIL_NOT_RIDING = "s3004";        // at no station
    public static final String PUPIL_NOT_ENROLLED = "s3005";      // studentStatus 2, rides line 11
    public static final String PARENT_TWO_PUPILS = "p2001";
    public static final String PARENT_BLANK_FACE = "p2003";

    public static final String CARD_TEACHER = "A1000001";         // cpuNo; cardNum 0000100001
    public static final String CARD_TEACHER_LEFT = "A1000002";
    public static final String CARD_PUPIL = "B1000001";           // PUPIL; cardNum 0000200001
    public static final String CARD_PUPIL_NOT_RIDING = "B1000004";
    public static final String CARD_PUPIL_NOT_ENROLLED = "B1000005";
    public static final String CARD_STOPPED = "B1000006";         // status 2, PUPIL's old card
    public static final String CARD_DUPLICATE = "C1000009";       // two rows, status 0 both
    public static final String CARD_UNKNOWN = "Z9999999";

    public static final int LINE_ALL_DAY = 11;                    // 00:00:00-23:59:59
    public static final int LINE_EARLY = 12;                      // 03:00:00-03:00:01
    public static final int LINE_EMPTY = 13;                      // no stations
    public static final int BUS_ALL_DAY = 21;                     // paths 11 and 12
    public static final int BUS_EARLY = 22;                       // path 12 only
    public static final int BUS_NO_PATH = 23;
    public static final int BUS_CLOSED = 24;                      // isClose 1, path 11

    public static final String BUCKET = "bus-photos";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** accessKeyId to securityToken of every credential handed out in this JVM. */
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();
    private static volatile SchoolServer current;

    private final HttpServer http;
    private final ExecutorService executor;
    private final String url;
    private final JsonObject data;
    private final String bucket;
    private final Map<String, JsonObject> terminals = new LinkedHashMap<>();
    private final Map<String, JsonObject> schools = new LinkedHashMap<>();
    private final List<JsonObject> attendance = new CopyOnWriteArrayList<>();
    private final List<JsonObject> positions = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> objectTypes = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final Map<String, Integer> codeKnobs = new ConcurrentHashMap<>();
    private final Map<String, Integer> statusKnobs = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------- static API

    /** Starts a new server (stopping any earlier one) with school.json from the class path. */
    public static synchronized String start() {
        return start(null);
    }

    /** Starts a new server with the given data file, or school.json from the class path when null. */
    public static synchronized String start(Path dataFile) {
        stop();
        try {
            current = new SchoolServer(readData(dataFile));
        } catch (IOException e) {
            throw new IllegalStateException("stub school server did not start: " + e, e);
        }
        return current.url;
    }

    public static synchronized void stop() {
        if (current != null) {
            current.http.stop(0);
            current.executor.shutdownNow();
            current = null;
        }
    }

    /** "http://127.0.0.1:PORT/" */
    public static String url() {
        return server().url;
    }

    /** Attendance records as received, one JsonObject per array element, in arrival order. */
    public static List<JsonObject> attendance() {
        return new ArrayList<>(server().attendance);
    }

    /** Bus positions as received, one JsonObject per array element, in arrival order. */
    public static List<JsonObject> positions() {
        return new ArrayList<>(server().positions);
    }

    /** Bytes put under the key (without bucket, leading slash optional), or null. */
    public static byte[] object(String key) {
        byte[] b = server().objects.get(strip(key));
        return b == null ? null : b.clone();
    }

    public static List<String> objectKeys() {
        List<String> keys = new ArrayList<>(server().objects.keySet());
        Collections.sort(keys);
        return keys;
    }

    /** Requests whose path is this one or lies under it ("bus-photos" counts every object request). */
    public static int hits(String path) {
        String p = strip(path);
        int n = 0;
        for (Map.Entry<String, AtomicInteger> e : server().hits.entrySet()) {
            if (covers(p, e.getKey())) {
                n += e.getValue().get();
            }
        }
        return n;
    }

    /** The path answers HTTP 200 with {"code":code,"msg":"..."} and no data or list. */
    public static void answerCode(String path, int code) {
        server().codeKnobs.put(strip(path), code);
    }

    /** The path answers this HTTP status with an empty body. */
    public static void answerStatus(String path, int httpStatus) {
        server().statusKnobs.put(strip(path), httpStatus);
    }

    /** Clears the knobs; records, objects and hits stay. */
    public static void reset() {
        server().codeKnobs.clear();
        server().statusKnobs.clear();
    }

    /** Runs the server alone until killed, printing its url. */
    public static void main(String[] args) throws InterruptedException {
        System.out.println(start(args.length > 0 ? Paths.get(args[0]) : null));
        Thread.currentThread().join();
    }

    private static SchoolServer server() {
        SchoolServer s = current;
        if (s == null) {
            throw new IllegalStateException("stub school server is not started");
        }
        return s;
    }

    // ---------------------------------------------------------------- set-up

    private static JsonObject readData(Path dataFile) throws IOException {
        InputStream in;
        if (dataFile != null) {
            in = Files.newInputStream(dataFile);
        } else {
            in = SchoolServer.class.getResourceAsStream("/school.json");
            if (in == null) {
                in = Files.newInputStream(Paths.get("stubs/server/data/school.json"));
            }
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private SchoolServer(JsonObject data) throws IOException {
        this.data = data;
        this.bucket = data.get("bucketName").getAsString();
        for (JsonElement t : data.getAsJsonArray("terminals")) {
            terminals.put(str(t, "sn"), t.getAsJsonObject());
        }
        for (JsonElement s : data.getAsJsonArray("schools")) {
            schools.put(str(s, "schoolId"), s.getAsJsonObject());
        }
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-school-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    // ---------------------------------------------------------------- dispatch

    /** A bad request to a JSON endpoint: answered {"code":400,"msg":...}. */
    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String msg) {
            super(msg);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = strip(ex.getRequestURI().getPath());
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            Integer status = knob(statusKnobs, path);
            if (status != null) {
                ex.sendResponseHeaders(status, -1);
                return;
            }
            Integer code = knob(codeKnobs, path);
            if (code != null) {
                JsonObject o = new JsonObject();
                o.addProperty("code", code);
                o.addProperty("msg", "answer code set by the test");
                sendJson(ex, o);
                return;
            }
            if (path.startsWith(bucket + "/")) {
                objectRequest(ex, path.substring(bucket.length() + 1));
            } else if (path.startsWith("files/face/") && path.endsWith(".jpg")) {
                facePicture(ex, path.substring("files/face/".length(), path.length() - 4));
            } else {
                try {
                    JsonElement answer = jsonRequest(ex, path);
                    if (answer == null) {
                        ex.sendResponseHeaders(404, -1);
                    } else {
                        sendJson(ex, answer);
                    }
                } catch (BadRequest e) {
                    JsonObject o = new JsonObject();
                    o.addProperty("code", 400);
                    o.addProperty("msg", e.getMessage());
                    sendJson(ex, o);
                }
            }
        } catch (RuntimeException | IOException e) {
            byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    /** The JSON answer of a school server path, or null for an unknown path (HTTP 404). */
    private JsonElement jsonRequest(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = query(ex);
        switch (path) {
            case "terminal/terminalBusConfig/findConfig":
                expect(ex, "GET");
                return withData(terminalConfig(need(q, "sn")));
            case "terminal/issue/issuePersonnel":
                expect(ex, "GET");
                return withData(personnel(need(q, "schoolId"), need(q, "type")));
            case "terminal/terminalBusPath/schoolId":
                expect(ex, "GET");
                return withList(lines(school(need(q, "schoolId"))));
            case "terminal/terminalBusPath/findPositionPath":
                expect(ex, "GET");
                return withList(buses(school(need(q, "schoolId")), true));
            case "terminal/terminalBus/findBus":
                expect(ex, "GET");
                return withList(buses(school(need(q, "schoolId")), false));
            case "terminal/station/findBusStations":
                expect(ex, "GET");
                return withData(stations(number(need(q, "busPathId"), "busPathId")));
            case "terminal/schoolMember/findParents":
                expect(ex, "GET");
                return withList(parentsOf(need(q, "studentId")));
            case "terminal/attendance/send_student_attendance":
                expect(ex, "POST");
                return keep(ex, attendance);
            case "terminal/busPosition/saveBusPosition":
                expect(ex, "POST");
                return keep(ex, positions);
            case "teacherPc/terminal/getOssAuthentication":
                expect(ex, "POST");
                return ossCredentials(ex);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- school server answers

    private JsonElement terminalConfig(String sn) {
        JsonObject t = terminals.get(sn);
        if (t == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject school = schools.get(str(t, "schoolId"));
        JsonObject c = new JsonObject();
        c.addProperty("padName", str(t, "name"));
        c.addProperty("name", str(t, "name"));
        c.addProperty("schoolId", str(t, "schoolId"));
        c.addProperty("fullName", school == null ? null : str(school, "fullName"));
        c.addProperty("bindFlag", t.get("bindFlag").getAsBoolean());
        c.addProperty("deviceSn", sn);
        c.addProperty("token", t.get("bindFlag").getAsBoolean() ? hex(16) : null);
        c.addProperty("openFace", t.get("openFace").getAsBoolean());
        c.addProperty("openLocalhost", t.get("openLocalhost").getAsBoolean());
        c.addProperty("openManualReport", t.get("openManualReport").getAsBoolean());
        return c;
    }

    /** type 1: the whole school; type 2: only pupils standing at a station. Teachers always. */
    private JsonElement personnel(String schoolId, String type) {
        if (!type.equals("1") && !type.equals("2")) {
            throw new BadRequest("type must be 1 or 2");
        }
        JsonObject school = schools.get(schoolId);
        if (school == null) {
            return JsonNull.INSTANCE;
        }
        Set<String> listed = new HashSet<>();
        JsonArray teachers = new JsonArray();
        for (JsonElement t : school.getAsJsonArray("teachers")) {
            JsonObject u = new JsonObject();
            u.addProperty("userId", str(t, "userId"));
            u.addProperty("userName", str(t, "userName"));
            u.addProperty("type", 1);
            u.addProperty("faceUrl", faceUrl(str(t, "face")));
            u.addProperty("listenName", str(t, "listenName"));
            u.addProperty("isOnJob", t.getAsJsonObject().get("isOnJob").getAsInt());
            teachers.add(u);
            listed.add(str(t, "userId"));
        }
        Set<String> riders = riders(school);
        JsonArray pupils = new JsonArray();
        for (JsonElement p : school.getAsJsonArray("pupils")) {
            String id = str(p, "userId");
            if (type.equals("2") && !riders.contains(id)) {
                continue;
            }
            JsonObject cls = find(school, "classes", "orgClassId", str(p, "orgClassId"));
            JsonArray parentIds = p.getAsJsonObject().getAsJsonArray("parents");
            // One row per parent; a pupil without parents still gets one row.
            int rows = Math.max(1, parentIds.size());
            for (int i = 0; i < rows; i++) {
                JsonObject parent = parentIds.size() == 0 ? null
                        : find(school, "parents", "parentId", parentIds.get(i).getAsString());
                JsonObject u = new JsonObject();
                u.addProperty("userId", id);
                u.addProperty("userName", str(p, "userName"));
                u.addProperty("type", 2);
                u.addProperty("parentId", parent == null ? null : str(parent, "parentId"));
                u.addProperty("parentName", parent == null ? null : str(parent, "name"));
                u.addProperty("faceUrl", parent == null ? null : faceUrl(str(parent, "face")));
                u.addProperty("listenName", str(p, "listenName"));
                u.addProperty("orgClassId", str(p, "orgClassId"));
                u.addProperty("orgClassName", cls == null ? null : str(cls, "orgClassName"));
                u.addProperty("orgClassAliase", cls == null ? null : str(cls, "orgClassAliase"));
                u.addProperty("orgClassListenName", cls == null ? null : str(cls, "orgClassListenName"));
                u.addProperty("studentStatus", p.getAsJsonObject().get("studentStatus").getAsInt());
                pupils.add(u);
            }
            listed.add(id);
        }
        JsonArray cards = new JsonArray();
        for (JsonElement c : school.getAsJsonArray("cards")) {
            if (listed.contains(str(c, "userId"))) {
                cards.add(c.deepCopy());
            }
        }
        JsonObject d = new JsonObject();
        d.add("cardVoLis", cards);
        d.add("studentList", pupils);
        d.add("teacherList", teachers);
        return d;
    }

    private JsonArray lines(JsonObject school) {
        JsonArray out = new JsonArray();
        if (school != null) {
            for (JsonElement l : school.getAsJsonArray("lines")) {
                out.add(lineBean(l.getAsJsonObject()));
            }
        }
        return out;
    }

    private JsonArray buses(JsonObject school, boolean withPaths) {
        JsonArray out = new JsonArray();
        if (school == null) {
            return out;
        }
        for (JsonElement b : school.getAsJsonArray("buses")) {
            JsonObject bus = b.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("busId", bus.get("busId").getAsInt());
            o.addProperty("busName", str(bus, "busName"));
            o.addProperty("isClose", bus.get("isClose").getAsInt());
            o.addProperty("licencePlate", str(bus, "licencePlate"));
            if (withPaths) {
                JsonArray paths = new JsonArray();
                for (JsonElement id : bus.getAsJsonArray("paths")) {
                    JsonObject line = find(school, "lines", "pathId", id.getAsString());
                    if (line != null) {
                        paths.add(lineBean(line));
                    }
                }
                o.add("busPath", paths);
            }
            out.add(o);
        }
        return out;
    }

    /** The stations of a line with their pupils; an unknown line has no stations. */
    private JsonObject stations(int pathId) {
        JsonArray out = new JsonArray();
        for (JsonObject school : schools.values()) {
            JsonObject line = find(school, "lines", "pathId", String.valueOf(pathId));
            if (line == null) {
                continue;
            }
            for (JsonElement st : line.getAsJsonArray("stations")) {
                JsonArray students = new JsonArray();
                for (JsonElement id : st.getAsJsonObject().getAsJsonArray("pupils")) {
                    JsonObject p = find(school, "pupils", "userId", id.getAsString());
                    if (p == null) {
                        continue;
                    }
                    JsonObject cls = find(school, "classes", "orgClassId", str(p, "orgClassId"));
                    JsonObject s = new JsonObject();
                    s.addProperty("studentId", str(p, "userId"));
                    s.addProperty("studentName", str(p, "userName"));
                    s.addProperty("aliase", cls == null ? null : str(cls, "orgClassAliase"));
                    s.addProperty("className", cls == null ? null : str(cls, "orgClassName"));
                    s.addProperty("faceUrl", faceUrl(str(p, "face")));
                    students.add(s);
                }
                JsonObject station = new JsonObject();
                station.addProperty("stationName", str(st, "stationName"));
                station.add("busStudent", students);
                out.add(station);
            }
        }
        JsonObject d = new JsonObject();
        d.add("terminalBusStudentVos", out);
        return d;
    }

    /** The pupil's parents in data order; the first is the first contact. Unknown pupil: none. */
    private JsonArray parentsOf(String studentId) {
        JsonArray out = new JsonArray();
        for (JsonObject school : schools.values()) {
            JsonObject p = find(school, "pupils", "userId", studentId);
            if (p == null) {
                continue;
            }
            JsonArray ids = p.getAsJsonArray("parents");
            for (int i = 0; i < ids.size(); i++) {
                JsonObject parent = find(school, "parents", "parentId", ids.get(i).getAsString());
                if (parent != null) {
                    JsonObject o = new JsonObject();
                    o.addProperty("parentName", str(parent, "name"));
                    o.addProperty("parentPhone", str(parent, "phone"));
                    o.addProperty("isDefault", i == 0);
                    out.add(o);
                }
            }
        }
        return out;
    }

    /** Keeps every element of a posted JSON array; answers BaseResponse<Boolean>. */
    private JsonElement keep(HttpExchange ex, List<JsonObject> into) throws IOException {
        JsonElement body;
        try {
            body = JsonParser.parseString(body(ex));
        } catch (RuntimeException e) {
            throw new BadRequest("body is not JSON");
        }
        if (!body.isJsonArray()) {
            throw new BadRequest("body must be a JSON array");
        }
        for (JsonElement e : body.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                throw new BadRequest("array elements must be objects");
            }
        }
        for (JsonElement e : body.getAsJsonArray()) {
            into.add(e.getAsJsonObject());
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("msg", "success");
        o.addProperty("data", true);
        return o;
    }

    /** The bare credentials object (not wrapped); the endpoint is this server. */
    private JsonElement ossCredentials(HttpExchange ex) throws IOException {
        JsonElement body;
        try {
            body = JsonParser.parseString(body(ex));
        } catch (RuntimeException e) {
            throw new BadRequest("body is not JSON");
        }
        if (!body.isJsonObject() || !"a3_oss_sts".equals(str(body, "exec"))) {
            throw new BadRequest("exec must be a3_oss_sts");
        }
        String id = "STS." + hex(8);
        String token = Base64.getEncoder().encodeToString(randomBytes(24));
        ISSUED.put(id, token);
        JsonObject o = new JsonObject();
        o.addProperty("accessKeyId", id);
        o.addProperty("accessKeySecret", hex(16));
        o.addProperty("securityToken", token);
        o.addProperty("expiration", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + 3600_000L)));
        o.addProperty("endpoint", url.substring(0, url.length() - 1));
        o.addProperty("bucketName", bucket);
        return o;
    }

    // ---------------------------------------------------------------- object store

    /**
     * Path-style object requests, /BUCKET/KEY (the SDK uses path style for an IP endpoint). PUT
     * needs a credential handed out here: "Authorization: OSS id:signature" and a matching
     * x-oss-security-token. The signature itself is not checked.
     */
    private void objectRequest(HttpExchange ex, String key) throws IOException {
        String method = ex.getRequestMethod();
        String requestId = hex(12).toUpperCase();
        ex.getResponseHeaders().set("x-oss-request-id", requestId);
        if (method.equals("PUT")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = ex.getRequestHeaders().getFirst("x-oss-security-token");
            String id = auth != null && auth.startsWith("OSS ") && auth.indexOf(':') > 4
                    ? auth.substring(4, auth.indexOf(':')) : null;
            // Credentials are matched only against ISSUED, a static map that outlives stop() and
            // start(), and the expiration handed out in ossCredentials is never checked. So an
            // access key stays valid for the rest of the JVM, unlike the object store, which
            // rejects an expired security token.
            if (id == null || !ISSUED.containsKey(id) || !ISSUED.get(id).equals(token)) {
                ossError(ex, 403, "InvalidAccessKeyId", "unknown access key or security token", requestId);
                return;
            }
            byte[] bytes = readAll(ex.getRequestBody());
            String md5 = ex.getRequestHeaders().getFirst("Content-MD5");
            if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest(bytes)))) {
                ossError(ex, 400, "InvalidDigest", "Content-MD5 does not match the body", requestId);
                return;
            }
            objects.put(key, bytes);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            objectTypes.put(key, type == null ? "application/octet-stream" : type);
            ex.getResponseHeaders().set("ETag", etag(bytes));
            ex.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(bytes)));
            ex.sendResponseHeaders(200, -1);
        } else if (method.equals("GET")) {
            byte[] bytes = objects.get(key);
            if (bytes == null) {
                ossError(ex, 404, "NoSuchKey", "The specified key does not exist.", requestId);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", objectTypes.get(key));
            ex.getResponseHeaders().set("ETag", etag(bytes));
            ex.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(bytes)));
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        } else {
            ossError(ex, 405, "MethodNotAllowed", method + " is not served", requestId);
        }
    }

    private static void ossError(HttpExchange ex, int status, String code, String msg, String requestId)
            throws IOException {
        byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + msg + "</Message><RequestId>" + requestId + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    private static String etag(byte[] bytes) {
        StringBuilder sb = new StringBuilder("\"");
        for (byte x : digest(bytes)) {
            sb.append(String.format("%02X", x));
        }
        return sb.append('"').toString();
    }

    /** CRC-64/ECMA-182 as the object store reports it (reflected, all ones in and out). */
    static long crc64(byte[] bytes) {
        long crc = -1L;
        for (byte b : bytes) {
            crc ^= b & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
        }
        return ~crc;
    }

    // ---------------------------------------------------------------- face pictures

    /**
     * Draws the picture named in the data: a gradient with a dark ellipse and two light eyes, laid
     * out from the name so people differ; a "blank" one is uniform grey. Unknown names get 404.
     */
    private void facePicture(HttpExchange ex, String name) throws IOException {
        JsonObject faces = data.getAsJsonObject("faces");
        if (!ex.getRequestMethod().equals("GET") || !faces.has(name)) {
            ex.sendResponseHeaders(ex.getRequestMethod().equals("GET") ? 404 : 405, -1);
            return;
        }
        int w = 240;
        int h = 320;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        if (faces.get(name).getAsString().equals("blank")) {
            g.setColor(new Color(128, 128, 128));
            g.fillRect(0, 0, w, h);
        } else {
            Random r = new Random(name.hashCode());
            g.setPaint(new GradientPaint(0, 0, new Color(150 + r.nextInt(100), 150 + r.nextInt(100), 150 + r.nextInt(100)),
                    w * r.nextFloat(), h, new Color(r.nextInt(90), r.nextInt(90), r.nextInt(90))));
            g.fillRect(0, 0, w, h);
            int ew = 110 + r.nextInt(60);
            int eh = 150 + r.nextInt(60);
            int x = (w - ew) / 2 + r.nextInt(41) - 20;
            int y = (h - eh) / 2 + r.nextInt(41) - 20;
            g.setColor(new Color(30 + r.nextInt(30), 25 + r.nextInt(20), 20 + r.nextInt(20)));
            g.fillOval(x, y, ew, eh);
            g.setColor(new Color(230, 225, 215));
            g.fillOval(x + ew / 4 - 8, y + eh / 3, 16, 10);
            g.fillOval(x + 3 * ew / 4 - 8, y + eh / 3, 16, 10);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        byte[] b = out.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    private String faceUrl(String face) {
        return face == null ? null : url + "files/face/" + face + ".jpg";
    }

    // ---------------------------------------------------------------- helpers

    /** {code:200,msg,data}; data may be JSON null, fields inside it that are null are left out. */
    private static JsonObject withData(JsonElement d) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("msg", "success");
        o.add("data", dropNulls(d));
        return o;
    }

    private static JsonObject withList(JsonArray list) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("msg", "success");
        o.add("list", dropNulls(list));
        return o;
    }

    private static JsonElement dropNulls(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                dropNulls(x);
            }
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String k : new ArrayList<>(o.keySet())) {
                if (o.get(k).isJsonNull()) {
                    o.remove(k);
                } else {
                    dropNulls(o.get(k));
                }
            }
        }
        return e;
    }

    /** Pupil ids standing at any station of any line of the school. */
    private static Set<String> riders(JsonObject school) {
        Set<String> ids = new HashSet<>();
        for (JsonElement l : school.getAsJsonArray("lines")) {
            for (JsonElement st : l.getAsJsonObject().getAsJsonArray("stations")) {
                for (JsonElement id : st.getAsJsonObject().getAsJsonArray("pupils")) {
                    ids.add(id.getAsString());
                }
            }
        }
        return ids;
    }

    private static JsonObject lineBean(JsonObject line) {
        JsonObject o = new JsonObject();
        o.addProperty("pathId", line.get("pathId").getAsInt());
        o.addProperty("pathName", str(line, "pathName"));
        o.addProperty("startTime", str(line, "startTime"));
        o.addProperty("endTime", str(line, "endTime"));
        return o;
    }

    private JsonObject school(String schoolId) {
        return schools.get(schoolId);
    }

    private static JsonObject find(JsonObject school, String array, String field, String value) {
        for (JsonElement e : school.getAsJsonArray(array)) {
            if (value.equals(str(e, field))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonElement o, String field) {
        JsonElement e = o.getAsJsonObject().get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void expect(HttpExchange ex, String method) {
        if (!ex.getRequestMethod().equals(method)) {
            throw new BadRequest(ex.getRequestMethod() + " is not served here, use " + method);
        }
    }

    private static String need(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) {
            throw new BadRequest("missing parameter " + name);
        }
        return v;
    }

    private static int number(String v, String name) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new BadRequest(name + " must be a number");
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new TreeMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
                q.putIfAbsent(k, v);
            }
        }
        return q;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void sendJson(HttpExchange ex, JsonElement answer) throws IOException {
        byte[] b = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    private static Integer knob(Map<String, Integer> knobs, String path) {
        String best = null;
        for (String k : knobs.keySet()) {
            if (covers(k, path) && (best == null || k.length() > best.length())) {
                best = k;
            }
        }
        return best == null ? null : knobs.get(best);
    }

    private static boolean covers(String prefix, String path) {
        return path.equals(prefix) || path.startsWith(prefix + "/");
    }

    /** Drops a query and leading slashes: "/a/b?x=1" becomes "a/b". */
    private static String strip(String path) {
        String p = path;
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String hex(int n) {
        StringBuilder sb = new StringBuilder();
        for (byte x : randomBytes(n)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
