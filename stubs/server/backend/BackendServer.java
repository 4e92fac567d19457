// Replacement of the app's REST backend, which can't be had here: a JDK HttpServer on 127.0.0.1
// that answers every endpoint the app calls (the server contract the app relies on) with the
// {status, message, data} envelope, computed from an in-memory store seeded by stubs/server/seed.json,
// and serves the placeholder photos, ad images and event PDFs of stubs/server/files/ under /files/.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in backend: one handler per endpoint, chosen by a switch on the path relative to
 * baseUrl(), each computing its answer from the Store. Values the app reads with getString that
 * look numeric are sent as JSON strings; values it reads with getInt/getBoolean are numbers and
 * booleans; parsed date-times are "dd/MM/yyyy hh:mm".
 */
public final class BackendServer {

    /** A malformed request: answered with HTTP 400 (405 for a wrong method) and envelope status 0. */
    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        BadRequest(String message) {
            this(400, message);
        }

        BadRequest(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An HTTP status and the envelope sent with it. */
    private static final class Reply {
        final int code;
        final JsonObject body;

        Reply(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm", Locale.ENGLISH);
    private static final String[] PERSONAL_FIELDS = {"lname", "fname", "mname", "email", "resAddress1", "resAddress2",
        "resArea", "resCity", "resState", "resPincode", "qualification", "native", "spouseName", "mobileNo", "referedBy",
        "resPhoneNo", "bloodGroup"};
    private static final String[] PROFESSIONAL_FIELDS = {"officeName", "officeAddress1", "officeAddress2", "officeArea",
        "officeState", "officeCity", "officePincode", "officePhoneNo", "occupation", "businessCategory", "officeEmail",
        "officeWebsite", "facebookUrl"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Path dir;
    private final Store store;
    private final HttpServer server;
    private final ExecutorService executor;
    /** One-off answers a test sets for a route (see answerNext), taken by the next request to it. */
    private final Map<String, String> nextAnswers = new ConcurrentHashMap<>();

    private BackendServer(Path dir, Store store, HttpServer server, ExecutorService executor) {
        this.dir = dir;
        this.store = store;
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts a server with a fresh store on 127.0.0.1:port (0 picks a free port). The data
     * directory is the system property typ.backend.dir, default "stubs/server".
     */
    public static BackendServer start(int port) {
        try {
            Path dir = Paths.get(System.getProperty("typ.backend.dir", "stubs/server"));
            Store store = Store.load(dir, LocalDate.now());
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-http");
                t.setDaemon(true);
                return t;
            });
            BackendServer backend = new BackendServer(dir, store, http, executor);
            http.createContext("/", backend::handle);
            http.setExecutor(executor);
            http.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The app's Retrofit base URL for this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    /**
     * Makes the next request to route (relative to baseUrl(), e.g. "Branch/getAllBranch") answer with
     * this body instead of the store's, as a failing or odd server would; only a test's own call sets it.
     */
    public void answerNext(String route, String body) {
        nextAnswers.put(route, body);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last OTP "sent by SMS" to that mobile number, or null. */
    public String lastOtp(String mobileNo) {
        synchronized (store) {
            return store.lastOtp(mobileNo);
        }
    }

    /** Runs the server on args[0] (default 8080) until the process is killed. */
    public static void main(String[] args) {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening at " + backend.baseUrl());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            String once = path.startsWith("/api/") ? nextAnswers.remove(path.substring("/api/".length())) : null;
            if (once != null) {
                send(ex, 200, "application/json; charset=utf-8", once.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Reply reply;
            if (!path.startsWith("/api/")) {
                reply = new Reply(404, envelope(0, "No such endpoint: " + path, new JsonObject()));
            } else {
                try {
                    synchronized (store) {
                        reply = route(ex, path.substring("/api/".length()));
                    }
                } catch (BadRequest e) {
                    reply = new Reply(e.code, envelope(0, e.getMessage(), new JsonObject()));
                }
            }
            send(ex, reply.code, "application/json; charset=utf-8", gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    gson.toJson(envelope(0, "Server error: " + e, new JsonObject())).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String route) throws IOException {
        switch (route) {
            case "Version/gerVersionDetails": return version(json(ex));
            case "Member/doMemberLogin": return login(json(ex));
            case "Member/verifyOTP/": return verifyOtp(json(ex));
            case "Member/doLogout": return logout(json(ex));
            case "Member/updateMemberPersonal": return updatePersonal(multipart(ex));
            case "Member/updateMemberProfessional": return updateProfessional(json(ex));
            case "Member/registerMember": return register(multipart(ex));
            case "Member/getMemberType": get(ex); return memberTypes();
            case "Member/updateIsRequest": return membershipRequest(json(ex));
            case "Member/searchMember": return searchMember(json(ex));
            case "Member/getBusinessCategory": get(ex); return businessCategories();
            case "Member/getMemberBirthdayReminder": return birthdayReminder(json(ex));
            case "Branch/getAllBranch": get(ex); return branches();
            case "Ad/getActiveAdByBranchId": return activeAds(json(ex));
            case "Event/getUpcomingEvent": return eventList(json(ex), true);
            case "Event/getPastEvent/": return eventList(json(ex), false);
            case "event/getEventbyId": return eventById(json(ex));
            case "Job/getJobByBranchId": return jobsByBranch(json(ex));
            case "Job/getJobByMemberId": return jobsByMember(json(ex));
            case "Job/addJob": return saveJob(json(ex), false);
            case "Job/UpdateJob": return saveJob(json(ex), true);
            case "Committee/getCommitteeBybranchId": return committees(json(ex));
            case "CommitteeMember/getCommitteeMembersBybranchIdandyear": return committeeMembers(json(ex));
            case "Donor/getAllFinancialYear": get(ex); return financialYears();
            case "Donor/getDonorbyBranchAndYear": return donors(json(ex));
            default: break;
        }
        String[] withId = {"Member/getMemberPersonaldetailsById/", "Member/getMemberProfessionaldetailsById/",
            "Event/getAllEventPhoto/", "event/getallEventPdf/", "ATDC/getATDCCenterTestBybranchId/",
            "ATDCPackage/getAllPackage/"};
        for (String prefix : withId) {
            if (route.startsWith(prefix) && route.indexOf('/', prefix.length()) < 0) {
                get(ex);
                int id = pathId(route.substring(prefix.length()));
                switch (prefix) {
                    case "Member/getMemberPersonaldetailsById/": return personalDetails(id);
                    case "Member/getMemberProfessionaldetailsById/": return professionalDetails(id);
                    case "Event/getAllEventPhoto/": return eventPhotos(id);
                    case "event/getallEventPdf/": return eventPdfs(id);
                    case "ATDC/getATDCCenterTestBybranchId/": return atdc(id);
                    default: return packages(id);
                }
            }
        }
        return new Reply(404, envelope(0, "No such endpoint: " + route, new JsonObject()));
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        if (!ex.getRequestMethod().equals("GET") || !name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data;
        synchronized (store) {
            Store.Upload upload = store.upload(name);
            data = upload == null ? null : upload.data;
        }
        Path file = dir.resolve("files").resolve(name);
        if (data == null && Files.isRegularFile(file)) data = Files.readAllBytes(file);
        if (data == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".gif") ? "image/gif"
                : lower.endsWith(".webp") ? "image/webp"
                : lower.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        send(ex, 200, type, data);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void get(HttpExchange ex) {
        if (!ex.getRequestMethod().equals("GET")) throw new BadRequest(405, "Use GET for this endpoint");
    }

    /** The POSTed JSON object (a map or a JsonObject in the app). */
    private static JsonObject json(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) throw new BadRequest(405, "Use POST for this endpoint");
        String text = new String(body(ex), StandardCharsets.UTF_8);
        try {
            JsonElement e = new JsonParser().parse(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // falls through to the error below
        }
        throw new BadRequest("The request body must be a JSON object");
    }

    private static Multipart multipart(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) throw new BadRequest(405, "Use POST for this endpoint");
        try {
            return Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body(ex));
        } catch (IllegalArgumentException e) {
            throw new BadRequest(e.getMessage());
        }
    }

    // ---- request values ----

    /** A request value as text: "" when missing or null; whole numbers without a decimal point. */
    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return "";
        if (!e.isJsonPrimitive()) throw new BadRequest(key + " must be a plain value");
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) {
            BigDecimal d = p.getAsBigDecimal();
            return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        return p.getAsString();
    }

    /** A whole number sent as a JSON number or numeric text; def when missing or empty. */
    private static Integer number(JsonObject o, String key, Integer def) {
        String s = text(o, key).trim();
        if (s.isEmpty()) return def;
        try {
            return new BigDecimal(s).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new BadRequest(key + " must be a whole number");
        }
    }

    private static int required(JsonObject o, String key) {
        Integer n = number(o, key, null);
        if (n == null) throw new BadRequest(key + " is required");
        return n;
    }

    private static int pathId(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new BadRequest("The id in the path must be a whole number");
        }
    }

    /** A request date "yyyy-MM-dd"; today when missing or empty. */
    private static LocalDate date(JsonObject o, String key) {
        String s = text(o, key).trim();
        if (s.isEmpty()) return LocalDate.now();
        try {
            return LocalDate.parse(s);
        } catch (DateTimeParseException e) {
            throw new BadRequest(key + " must be a date yyyy-MM-dd");
        }
    }

    /** The date part of a stored "dd/MM/yyyy hh:mm", or null. */
    private static LocalDate day(JsonObject row, String key) {
        String s = str(row, key);
        try {
            return s.length() >= 10 ? LocalDate.parse(s.substring(0, 10), Store.DAY_MONTH_YEAR) : null;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** A stored value as text, the way the app's getString should see it. */
    private static String str(JsonObject row, String key) {
        return text(row, key);
    }

    private static boolean bool(JsonObject row, String key) {
        JsonElement e = row.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsString().equalsIgnoreCase("true");
    }

    // ---- response building ----

    private static JsonObject envelope(int status, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.add("data", data);
        return o;
    }

    private static Reply ok(String message, JsonElement data) {
        return new Reply(200, envelope(1, message, data));
    }

    private static Reply fail(String message, JsonElement data) {
        return new Reply(200, envelope(0, message, data));
    }

    /** A stored file name as the absolute URL the app loads; URLs and "" pass unchanged. */
    private String url(String name) {
        if (name.isEmpty() || name.startsWith("http://") || name.startsWith("https://")) return name;
        return "http://127.0.0.1:" + port() + "/files/" + name;
    }

    private static void copyText(JsonObject to, JsonObject from, String... keys) {
        for (String k : keys) to.addProperty(k, str(from, k));
    }

    private String branchName(int branchId) {
        JsonObject b = Store.find(store.branches, "branchId", branchId);
        return b == null ? "" : str(b, "branchName");
    }

    /** The page the request asks for, with Totalrecords the count of all rows. */
    private static JsonObject page(List<JsonObject> rows, JsonObject req, String key) {
        int number = number(req, "pageNumber", 1);
        int size = number(req, "pageSize", 20);
        if (number < 1 || size < 1) throw new BadRequest("pageNumber and pageSize must be at least 1");
        JsonArray slice = new JsonArray();
        long from = (long) (number - 1) * size;
        for (long i = from; i < rows.size() && i < from + size; i++) slice.add(rows.get((int) i));
        JsonObject data = new JsonObject();
        data.add(key, slice);
        data.addProperty("Totalrecords", rows.size());
        data.addProperty("pageNumber", number);
        data.addProperty("pageSize", size);
        return data;
    }

    private static Reply pageReply(List<JsonObject> rows, JsonObject req, String key) {
        return ok(rows.isEmpty() ? "No records found" : "Success", page(rows, req, key));
    }

    private JsonObject signInView(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("memberId", m.get("memberId").getAsInt());
        o.addProperty("branchId", m.get("branchId").getAsInt());
        o.addProperty("branchName", branchName(m.get("branchId").getAsInt()));
        copyText(o, m, "fname", "lname", "dob", "mobileNo", "userType", "native", "bloodGroup", "businessCategory", "memberType");
        o.addProperty("profilePicPath", url(str(m, "profilePicPath")));
        o.addProperty("isPaid", bool(m, "isPaid"));
        return o;
    }

    private JsonObject personalView(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("memberId", m.get("memberId").getAsInt());
        o.addProperty("branchId", str(m, "branchId"));
        o.addProperty("branchName", branchName(m.get("branchId").getAsInt()));
        copyText(o, m, "lname", "fname", "mname", "email", "resAddress1", "resAddress2", "resArea", "resCity", "resState",
                "resPincode", "qualification", "native", "spouseName", "referedBy", "doa", "dob", "mobileNo", "resPhoneNo",
                "membershipNo", "memberType", "userType", "bloodGroup");
        // The profile screen reads this spelling; updates send bloodGroup
        o.addProperty("bloodgroup", str(m, "bloodGroup"));
        o.addProperty("profilePicPath", url(str(m, "profilePicPath")));
        o.addProperty("photoIdPath", url(str(m, "photoIdPath")));
        o.addProperty("isPaid", bool(m, "isPaid"));
        o.addProperty("isRequest", bool(m, "isRequest"));
        o.addProperty("adTimerSecond", store.adTimerSecond);
        return o;
    }

    private JsonObject professionalView(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("memberId", m.get("memberId").getAsInt());
        copyText(o, m, PROFESSIONAL_FIELDS);
        return o;
    }

    private JsonObject searchView(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("memberId", m.get("memberId").getAsInt());
        o.addProperty("branchId", str(m, "branchId"));
        o.addProperty("branchName", branchName(m.get("branchId").getAsInt()));
        copyText(o, m, "memberType", "fname", "lname", "native", "mobileNo", "bloodGroup", "businessCategory", "dob",
                "membershipNo");
        o.addProperty("profilePicPath", url(str(m, "profilePicPath")));
        return o;
    }

    private JsonObject eventView(JsonObject e) {
        JsonObject o = new JsonObject();
        o.addProperty("eventId", e.get("eventId").getAsInt());
        o.addProperty("branchId", str(e, "branchId"));
        copyText(o, e, "eventName", "startDateTime", "endDateTime", "eventVenue", "eventVenueAddress", "description",
                "sponsorName", "conventName", "coConverner");
        o.addProperty("eventPhotoPath", url(str(e, "eventPhotoPath")));
        return o;
    }

    private static JsonObject jobView(JsonObject j) {
        JsonObject o = new JsonObject();
        o.addProperty("jobId", j.get("jobId").getAsInt());
        copyText(o, j, "memberId", "branchId", "jobTitle", "description", "mobileNo", "email", "startDateTime", "endDateTime");
        o.addProperty("isActive", bool(j, "isActive"));
        return o;
    }

    // ---- sign-in and version ----

    private Reply version(JsonObject req) {
        String type = text(req, "VersionType");
        if (!type.equalsIgnoreCase("android")) return fail("Unknown VersionType: " + type, new JsonObject());
        // A test can make the server's version newer than the app's
        String v = System.getProperty("typ.backend.version", store.version);
        JsonObject data = new JsonObject();
        try {
            data.addProperty("version", new BigDecimal(v));
        } catch (NumberFormatException e) {
            data.addProperty("version", v);
        }
        data.addProperty("versionType", "android");
        return ok("Success", data);
    }

    private Reply login(JsonObject req) {
        String mobileNo = text(req, "mobileNo").trim();
        if (mobileNo.isEmpty()) return fail("Please enter your mobile number", new JsonObject());
        JsonObject m = store.memberByMobile(mobileNo);
        if (m == null) return fail("This mobile number is not registered", new JsonObject());
        store.sendOtp(m);
        JsonObject data = new JsonObject();
        data.addProperty("memberId", m.get("memberId").getAsInt());
        data.addProperty("mobileNo", mobileNo);
        return ok("OTP sent to " + mobileNo, data);
    }

    private Reply verifyOtp(JsonObject req) {
        int memberId = required(req, "memberId");
        String otp = text(req, "otp").trim();
        JsonObject m = Store.find(store.members, "memberId", memberId);
        if (m == null) return fail("Member not found", new JsonObject());
        if (otp.isEmpty()) return fail("Please enter the OTP", new JsonObject());
        if (!store.checkOtp(memberId, otp)) return fail("Invalid OTP", new JsonObject());
        m.addProperty("deviceType", text(req, "deviceType"));
        m.addProperty("deviceToken", text(req, "deviceToken"));
        return ok("OTP verified", signInView(m));
    }

    private Reply logout(JsonObject req) {
        JsonObject m = Store.find(store.members, "memberId", required(req, "memberId"));
        if (m == null) return fail("Member not found", new JsonObject());
        m.remove("deviceToken");
        return ok("Logged out successfully", new JsonObject());
    }

    // ---- member profile ----

    private Reply personalDetails(int memberId) {
        JsonObject m = Store.find(store.members, "memberId", memberId);
        JsonArray data = new JsonArray();
        if (m == null) return fail("Member not found", data);
        data.add(personalView(m));
        return ok("Success", data);
    }

    private Reply professionalDetails(int memberId) {
        JsonObject m = Store.find(store.members, "memberId", memberId);
        JsonArray data = new JsonArray();
        if (m == null) return fail("Member not found", data);
        data.add(professionalView(m));
        return ok("Success", data);
    }

    private Reply updatePersonal(Multipart form) {
        JsonObject req = new JsonObject();
        for (Map.Entry<String, String> f : form.fields.entrySet()) req.addProperty(f.getKey(), f.getValue());
        JsonObject m = Store.find(store.members, "memberId", required(req, "memberId"));
        if (m == null) return fail("Member not found", new JsonObject());
        for (String k : new String[] {"fname", "lname"}) {
            if (req.has(k) && text(req, k).trim().isEmpty()) {
                return fail("Please enter " + (k.equals("fname") ? "name" : "surname"), new JsonObject());
            }
        }
        if (req.has("mobileNo")) {
            String mobileNo = text(req, "mobileNo").trim();
            if (!mobileNo.matches("\\d{10}")) return fail("Please enter a valid 10 digit mobile number", new JsonObject());
            JsonObject other = store.memberByMobile(mobileNo);
            if (other != null && other != m) return fail("This mobile number is already registered", new JsonObject());
        }
        String doa = null;
        if (req.has("doa")) {
            String s = text(req, "doa").trim();
            try {
                doa = s.isEmpty() ? "" : DATE_TIME.format(LocalDate.parse(s).atTime(12, 0));
            } catch (DateTimeParseException e) {
                return fail("Invalid anniversary date: " + s, new JsonObject());
            }
        }
        Integer branchId = number(req, "branchId", null);
        if (branchId != null && Store.find(store.branches, "branchId", branchId) == null) {
            return fail("Unknown branch " + branchId, new JsonObject());
        }
        for (String k : PERSONAL_FIELDS) {
            if (req.has(k)) m.addProperty(k, text(req, k).trim());
        }
        if (doa != null) m.addProperty("doa", doa);
        if (branchId != null) m.addProperty("branchId", branchId);
        int id = m.get("memberId").getAsInt();
        Multipart.Part pic = form.files.get("profilePicPath");
        if (pic != null && pic.data.length > 0) m.addProperty("profilePicPath", store.saveUpload("member" + id, pic));
        Multipart.Part photoId = form.files.get("PhotoId");
        if (photoId != null && photoId.data.length > 0) m.addProperty("photoIdPath", store.saveUpload("photoid" + id, photoId));
        return ok("Profile updated successfully", personalView(m));
    }

    private Reply updateProfessional(JsonObject req) {
        JsonObject m = Store.find(store.members, "memberId", required(req, "memberId"));
        if (m == null) return fail("Member not found", new JsonObject());
        for (String k : PROFESSIONAL_FIELDS) {
            if (req.has(k)) m.addProperty(k, text(req, k).trim());
        }
        return ok("Professional details updated successfully", professionalView(m));
    }

    private Reply register(Multipart form) {
        Map<String, String> f = form.fields;
        String fname = f.getOrDefault("fname", "").trim();
        String lname = f.getOrDefault("lname", "").trim();
        String mobileNo = f.getOrDefault("mobileNo", "").trim();
        int branchId;
        try {
            branchId = Integer.parseInt(f.getOrDefault("branchId", "").trim());
        } catch (NumberFormatException e) {
            return fail("Please select a branch", new JsonObject());
        }
        if (Store.find(store.branches, "branchId", branchId) == null) return fail("Please select a branch", new JsonObject());
        if (fname.isEmpty()) return fail("Please enter first name", new JsonObject());
        if (lname.isEmpty()) return fail("Please enter last name", new JsonObject());
        if (!mobileNo.matches("\\d{10}")) return fail("Please enter a valid 10 digit mobile number", new JsonObject());
        if (store.memberByMobile(mobileNo) != null) return fail("This mobile number is already registered", new JsonObject());
        LocalDate dob;
        try {
            dob = LocalDate.parse(f.getOrDefault("dob", "").trim());
        } catch (DateTimeParseException e) {
            return fail("Please select date of birth", new JsonObject());
        }
        if (dob.isAfter(LocalDate.now())) return fail("Date of birth cannot be in the future", new JsonObject());
        JsonObject m = new JsonObject();
        int memberId = Store.nextId(store.members, "memberId");
        m.addProperty("memberId", memberId);
        m.addProperty("branchId", branchId);
        m.addProperty("fname", fname);
        m.addProperty("lname", lname);
        m.addProperty("mobileNo", mobileNo);
        m.addProperty("dob", DATE_TIME.format(dob.atTime(12, 0)));
        m.addProperty("memberType", "Non Member");
        m.addProperty("userType", f.getOrDefault("userType", "Non-Member"));
        m.addProperty("membershipNo", "0");
        m.addProperty("isPaid", false);
        m.addProperty("referedBy", f.getOrDefault("referedBy", ""));
        m.addProperty("deviceType", f.getOrDefault("deviceType", ""));
        m.addProperty("deviceToken", f.getOrDefault("deviceToken", ""));
        Multipart.Part pic = form.files.get("profilePicPath");
        if (pic != null && pic.data.length > 0) m.addProperty("profilePicPath", store.saveUpload("member" + memberId, pic));
        store.members.add(m);
        return ok("Registration successful. Please sign in with your mobile number.", signInView(m));
    }

    private Reply memberTypes() {
        JsonArray data = new JsonArray();
        for (JsonObject t : store.memberTypes) {
            JsonObject o = new JsonObject();
            o.addProperty("memberTypeId", t.get("memberTypeId").getAsInt());
            o.addProperty("memberType", str(t, "memberType"));
            o.addProperty("ageLowerLimit", t.get("ageLowerLimit").getAsInt());
            o.addProperty("ageUpperLimit", t.get("ageUpperLimit").getAsInt());
            data.add(o);
        }
        return ok("Success", data);
    }

    private Reply membershipRequest(JsonObject req) {
        JsonObject m = Store.find(store.members, "memberId", required(req, "memberId"));
        if (m == null) return fail("Member not found", new JsonObject());
        if (bool(m, "isPaid")) return fail("You are already a member", new JsonObject());
        if (bool(m, "isRequest")) return fail("Your membership request is already pending", new JsonObject());
        m.addProperty("isRequest", true);
        JsonObject data = new JsonObject();
        data.addProperty("memberId", m.get("memberId").getAsInt());
        data.addProperty("isRequest", true);
        return ok("Your membership request has been sent", data);
    }

    // ---- members, branches, reminders ----

    private Reply searchMember(JsonObject req) {
        int branchId = required(req, "branchId");
        // 'TYP Member','Kishore Mandal' -> the set of quoted types; "" means every type
        Set<String> types = new HashSet<>();
        for (String t : text(req, "memberType").split(",")) {
            String type = t.trim().replaceAll("^'|'$", "").trim();
            if (!type.isEmpty()) types.add(type.toLowerCase(Locale.ROOT));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject m : store.members) {
            if (m.get("branchId").getAsInt() != branchId) continue;
            if (!types.isEmpty() && !types.contains(str(m, "memberType").toLowerCase(Locale.ROOT))) continue;
            if (!contains(m, req, "fname") || !contains(m, req, "lname") || !contains(m, req, "resArea")
                    || !contains(m, req, "native") || !contains(m, req, "mobileNo")
                    || !same(m, req, "bloodGroup") || !same(m, req, "businessCategory")) continue;
            rows.add(searchView(m));
        }
        return ok(rows.isEmpty() ? "No members found" : "Success", page(rows, req, "SearchMemberResult"));
    }

    /** Text filter: "" matches all, otherwise a case-insensitive substring. */
    private static boolean contains(JsonObject row, JsonObject req, String key) {
        String want = text(req, key).trim().toLowerCase(Locale.ROOT);
        return want.isEmpty() || str(row, key).toLowerCase(Locale.ROOT).contains(want);
    }

    /** Choice filter: "" matches all, otherwise the same value ignoring case. */
    private static boolean same(JsonObject row, JsonObject req, String key) {
        String want = text(req, key).trim();
        return want.isEmpty() || str(row, key).equalsIgnoreCase(want);
    }

    private Reply businessCategories() {
        JsonArray data = new JsonArray();
        for (int i = 0; i < store.businessCategories.size(); i++) {
            JsonObject o = new JsonObject();
            o.addProperty("businessCategoryId", i + 1);
            o.addProperty("businessCategoryName", store.businessCategories.get(i));
            data.add(o);
        }
        return ok("Success", data);
    }

    private Reply birthdayReminder(JsonObject req) {
        int branchId = required(req, "branchId");
        String dayMonth = date(req, "dob").format(DateTimeFormatter.ofPattern("dd/MM"));
        JsonArray birthdays = new JsonArray();
        JsonArray anniversaries = new JsonArray();
        for (JsonObject m : store.members) {
            if (m.get("branchId").getAsInt() != branchId) continue;
            for (String k : new String[] {"dob", "doa"}) {
                if (!str(m, k).startsWith(dayMonth + "/")) continue;
                JsonObject o = new JsonObject();
                o.addProperty("memberId", m.get("memberId").getAsInt());
                copyText(o, m, "fname", "lname", "mobileNo", k);
                o.addProperty("profilePicPath", url(str(m, "profilePicPath")));
                (k.equals("dob") ? birthdays : anniversaries).add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.add("memberBirtdayList", birthdays);
        data.add("memberAniversaryList", anniversaries);
        return ok("Success", data);
    }

    private Reply branches() {
        JsonArray data = new JsonArray();
        for (JsonObject b : store.branches) {
            JsonObject o = new JsonObject();
            o.addProperty("branchId", b.get("branchId").getAsInt());
            copyText(o, b, "branchName", "status");
            data.add(o);
        }
        return ok("Success", data);
    }

    // ---- advertisements ----

    private Reply activeAds(JsonObject req) {
        // An Int, or "<branch>,1" from the main screen for that branch's ads plus branch 1's
        Set<Integer> branchIds = new HashSet<>();
        for (String s : text(req, "branchId").split(",")) {
            if (s.trim().isEmpty()) continue;
            try {
                branchIds.add(new BigDecimal(s.trim()).intValueExact());
            } catch (ArithmeticException | NumberFormatException e) {
                throw new BadRequest("branchId must be a whole number or a comma-separated list of them");
            }
        }
        if (branchIds.isEmpty()) throw new BadRequest("branchId is required");
        int adTypeId = required(req, "adTypeId");
        LocalDate on = date(req, "adDate");
        JsonArray data = new JsonArray();
        for (JsonObject ad : store.ads) {
            LocalDate start = day(ad, "startDateTime");
            LocalDate end = day(ad, "endDateTime");
            if (!branchIds.contains(ad.get("branchId").getAsInt()) || ad.get("adTypeId").getAsInt() != adTypeId
                    || !bool(ad, "isActive") || start == null || end == null || on.isBefore(start) || on.isAfter(end)) continue;
            JsonObject o = new JsonObject();
            copyText(o, ad, "adId", "branchId", "adTypeId", "adName", "clickUrl", "startDateTime", "endDateTime");
            o.addProperty("imageUrl", url(str(ad, "imageUrl")));
            o.addProperty("isActive", true);
            data.add(o);
        }
        return ok(data.size() == 0 ? "No advertisements found" : "Success", data);
    }

    // ---- events ----

    private Reply eventList(JsonObject req, boolean upcoming) {
        int branchId = required(req, "branchId");
        LocalDate on = date(req, "eventDate");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject e : store.events) {
            LocalDate start = day(e, "startDateTime");
            if (e.get("branchId").getAsInt() != branchId || start == null) continue;
            if (upcoming != start.isBefore(on)) found.add(e);
        }
        // Upcoming soonest first, past latest first
        Comparator<JsonObject> byStart = Comparator.comparing(e -> day(e, "startDateTime"));
        found.sort(upcoming ? byStart : byStart.reversed());
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject e : found) rows.add(eventView(e));
        return pageReply(rows, req, "eventResult");
    }

    private Reply eventById(JsonObject req) {
        JsonObject e = Store.find(store.events, "eventId", required(req, "eventId"));
        JsonArray data = new JsonArray();
        if (e == null) return fail("Event not found", data);
        data.add(eventView(e));
        return ok("Success", data);
    }

    private Reply eventPhotos(int eventId) {
        JsonObject e = Store.find(store.events, "eventId", eventId);
        JsonArray data = new JsonArray();
        if (e == null) return fail("Event not found", data);
        if (e.has("photos")) {
            for (JsonElement p : e.getAsJsonArray("photos")) data.add(url(p.getAsString()));
        }
        return ok(data.size() == 0 ? "No photos found" : "Success", data);
    }

    private Reply eventPdfs(int eventId) {
        JsonObject e = Store.find(store.events, "eventId", eventId);
        JsonArray data = new JsonArray();
        if (e == null) return fail("Event not found", data);
        if (e.has("pdfs")) {
            for (JsonElement p : e.getAsJsonArray("pdfs")) {
                JsonObject o = new JsonObject();
                o.addProperty("eventId", String.valueOf(eventId));
                o.addProperty("eventPdfName", str(p.getAsJsonObject(), "eventPdfName"));
                o.addProperty("eventPdfPath", url(str(p.getAsJsonObject(), "file")));
                data.add(o);
            }
        }
        return ok(data.size() == 0 ? "No documents found" : "Success", data);
    }

    // ---- ATDC ----

    private Reply atdc(int branchId) {
        JsonArray centres = new JsonArray();
        JsonArray tests = new JsonArray();
        JsonArray images = new JsonArray();
        JsonObject data = new JsonObject();
        JsonObject offers = new JsonObject();
        offers.add("imageList", images);
        data.add("ATDCCenterList", centres);
        data.add("ATDCTestPriceList", tests);
        data.add("ATDCOffers", offers);
        if (Store.find(store.branches, "branchId", branchId) == null) return fail("Branch not found", data);
        for (JsonObject c : store.atdcCentres) {
            if (c.get("branchId").getAsInt() != branchId) continue;
            JsonObject o = new JsonObject();
            copyText(o, c, "aTDCCenterId", "branchId", "centerName", "address", "contactNumber");
            o.addProperty("branchName", branchName(branchId));
            centres.add(o);
        }
        for (JsonObject t : store.atdcTests) {
            if (t.get("branchId").getAsInt() != branchId) continue;
            JsonObject o = new JsonObject();
            copyText(o, t, "testName", "price");
            tests.add(o);
        }
        for (JsonObject offer : store.atdcOffers) {
            if (offer.get("branchId").getAsInt() == branchId) images.add(url(str(offer, "image")));
        }
        return ok("Success", data);
    }

    private Reply packages(int branchId) {
        JsonArray data = new JsonArray();
        if (Store.find(store.branches, "branchId", branchId) == null) return fail("Branch not found", data);
        for (JsonObject p : store.atdcPackages) {
            if (p.get("branchId").getAsInt() != branchId) continue;
            JsonObject o = new JsonObject();
            copyText(o, p, "branchId", "packageName");
            o.addProperty("malePrice", p.get("malePrice").getAsInt());
            o.addProperty("femalePrice", p.get("femalePrice").getAsInt());
            o.add("testNames", p.getAsJsonArray("testNames").deepCopy());
            data.add(o);
        }
        return ok(data.size() == 0 ? "No packages found" : "Success", data);
    }

    // ---- jobs ----

    private Reply jobsByBranch(JsonObject req) {
        int branchId = required(req, "branchId");
        LocalDate on = date(req, "jobDate");
        List<JsonObject> rows = new ArrayList<>();
        for (int i = store.jobs.size() - 1; i >= 0; i--) {
            JsonObject j = store.jobs.get(i);
            LocalDate start = day(j, "startDateTime");
            LocalDate end = day(j, "endDateTime");
            if (j.get("branchId").getAsInt() == branchId && bool(j, "isActive") && start != null && end != null
                    && !on.isBefore(start) && !on.isAfter(end)) rows.add(jobView(j));
        }
        return pageReply(rows, req, "JobResult");
    }

    private Reply jobsByMember(JsonObject req) {
        int memberId = required(req, "memberId");
        List<JsonObject> rows = new ArrayList<>();
        for (int i = store.jobs.size() - 1; i >= 0; i--) {
            JsonObject j = store.jobs.get(i);
            if (j.get("memberId").getAsInt() == memberId) rows.add(jobView(j));
        }
        return pageReply(rows, req, "JobResult");
    }

    private Reply saveJob(JsonObject req, boolean update) {
        int memberId = required(req, "memberId");
        int branchId = required(req, "branchId");
        if (Store.find(store.members, "memberId", memberId) == null) return fail("Member not found", new JsonObject());
        if (Store.find(store.branches, "branchId", branchId) == null) return fail("Branch not found", new JsonObject());
        String title = text(req, "jobTitle").trim();
        if (title.isEmpty()) return fail("Please enter job title", new JsonObject());
        JsonObject job;
        if (update) {
            job = Store.find(store.jobs, "jobId", required(req, "jobId"));
            if (job == null) return fail("Job not found", new JsonObject());
            if (job.get("memberId").getAsInt() != memberId) {
                return fail("Only the member who posted a job can edit it", new JsonObject());
            }
        } else {
            job = new JsonObject();
            job.addProperty("jobId", Store.nextId(store.jobs, "jobId"));
            job.addProperty("memberId", memberId);
            LocalDateTime now = LocalDateTime.now();
            job.addProperty("startDateTime", DATE_TIME.format(now));
            job.addProperty("endDateTime", DATE_TIME.format(now.plusDays(30)));
            store.jobs.add(job);
        }
        job.addProperty("branchId", branchId);
        job.addProperty("jobTitle", title);
        for (String k : new String[] {"description", "mobileNo", "email"}) job.addProperty(k, text(req, k).trim());
        job.addProperty("isActive", !req.has("isActive") || text(req, "isActive").equalsIgnoreCase("true"));
        return ok(update ? "Job updated successfully" : "Job added successfully", jobView(job));
    }

    // ---- committee and donors ----

    private Reply committees(JsonObject req) {
        int branchId = required(req, "branchId");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : store.committees) {
            if (c.get("branchId").getAsInt() == branchId) found.add(c);
        }
        // Latest term first: the screen picks the first one by itself
        found.sort(Comparator.comparing((JsonObject c) -> str(c, "startYear")).reversed());
        JsonArray data = new JsonArray();
        for (JsonObject c : found) {
            JsonObject o = new JsonObject();
            o.addProperty("committeeId", c.get("committeeId").getAsInt());
            copyText(o, c, "branchId", "startYear", "endYear");
            data.add(o);
        }
        return ok(data.size() == 0 ? "No committee found" : "Success", data);
    }

    private Reply committeeMembers(JsonObject req) {
        int branchId = required(req, "branchId");
        String startYear = text(req, "startYear").trim();
        String endYear = text(req, "endYear").trim();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : store.committees) {
            if (c.get("branchId").getAsInt() != branchId || !str(c, "startYear").equals(startYear)
                    || !str(c, "endYear").equals(endYear)) continue;
            for (JsonElement e : c.getAsJsonArray("members")) {
                JsonObject seat = e.getAsJsonObject();
                JsonObject m = Store.find(store.members, "memberId", seat.get("memberId").getAsInt());
                if (m == null) continue;
                JsonObject o = new JsonObject();
                o.addProperty("memberId", m.get("memberId").getAsInt());
                o.addProperty("designationType", str(seat, "designationType"));
                copyText(o, m, "fname", "mname", "lname", "mobileNo");
                o.addProperty("profilePicPath", url(str(m, "profilePicPath")));
                rows.add(o);
            }
        }
        return pageReply(rows, req, "SearchMemberResult");
    }

    private Reply financialYears() {
        JsonArray data = new JsonArray();
        for (JsonObject y : store.financialYears) {
            JsonObject o = new JsonObject();
            o.addProperty("financialYearId", y.get("financialYearId").getAsInt());
            copyText(o, y, "startYear", "endYear");
            data.add(o);
        }
        return ok("Success", data);
    }

    private Reply donors(JsonObject req) {
        int branchId = required(req, "branchId");
        int yearId = required(req, "financialYearId");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject d : store.donors) {
            if (d.get("branchId").getAsInt() != branchId || d.get("financialYearId").getAsInt() != yearId) continue;
            JsonObject o = new JsonObject();
            copyText(o, d, "donorName", "branchId");
            o.addProperty("financialYearId", yearId);
            rows.add(o);
        }
        return pageReply(rows, req, "donorResult");
    }
}
