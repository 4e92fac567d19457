package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in backend's in-memory data: records loaded from seed.json (date markers resolved
 * against today), plus what the running server adds: members, jobs, pending OTPs, the SMS outbox
 * and uploaded photos. Callers hold the store's monitor while they use it.
 */
final class Store {

    /** An uploaded file kept in memory and served under /files/. */
    static final class Upload {
        final String contentType;
        final byte[] data;

        Upload(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    static final DateTimeFormatter DAY_MONTH_YEAR = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter DAY_MONTH = DateTimeFormatter.ofPattern("dd/MM", Locale.ENGLISH);
    private static final Pattern MARKER = Pattern.compile("@(TODAY|DAY)([+-]\\d+)?");

    final String version;
    final int adTimerSecond;
    final List<JsonObject> branches;
    final List<String> businessCategories = new ArrayList<>();
    final List<JsonObject> memberTypes;
    final List<JsonObject> members;
    final List<JsonObject> ads;
    final List<JsonObject> events;
    final List<JsonObject> atdcCentres;
    final List<JsonObject> atdcTests;
    final List<JsonObject> atdcOffers;
    final List<JsonObject> atdcPackages;
    final List<JsonObject> committees;
    final List<JsonObject> financialYears;
    final List<JsonObject> donors;
    final List<JsonObject> jobs;

    private final Map<Integer, String> pendingOtps = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Random random = new SecureRandom();
    private int uploadCount;

    private Store(JsonObject seed) {
        version = seed.get("version").getAsString();
        adTimerSecond = seed.get("adTimerSecond").getAsInt();
        branches = list(seed, "branches");
        for (JsonElement e : seed.getAsJsonArray("businessCategories")) businessCategories.add(e.getAsString());
        memberTypes = list(seed, "memberTypes");
        members = list(seed, "members");
        ads = list(seed, "ads");
        events = list(seed, "events");
        atdcCentres = list(seed, "atdcCentres");
        atdcTests = list(seed, "atdcTests");
        atdcOffers = list(seed, "atdcOffers");
        atdcPackages = list(seed, "atdcPackages");
        committees = list(seed, "committees");
        financialYears = list(seed, "financialYears");
        donors = list(seed, "donors");
        jobs = list(seed, "jobs");
    }

    /**
     * Reads dir/seed.json and resolves its date markers against today, so the birthday,
     * anniversary, upcoming and past entries stay true whatever day the server starts.
     */
    static Store load(Path dir, LocalDate today) throws IOException {
        Path file = dir.resolve("seed.json");
        if (!Files.isRegularFile(file)) {
            throw new IOException("Seed file not found: " + file.toAbsolutePath()
                    + " (set -Dtyp.backend.dir to the stubs/server directory)");
        }
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        return new Store(resolve(new JsonParser().parse(text), today).getAsJsonObject());
    }

    private static JsonElement resolve(JsonElement e, LocalDate today) {
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), resolve(entry.getValue(), today));
            }
            return copy;
        }
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) copy.add(resolve(item, today));
            return copy;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = MARKER.matcher(e.getAsString());
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                LocalDate day = today.plusDays(m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
                m.appendReplacement(out, (m.group(1).equals("TODAY") ? DAY_MONTH_YEAR : DAY_MONTH).format(day));
            }
            m.appendTail(out);
            return new JsonPrimitive(out.toString());
        }
        return e;
    }

    private static List<JsonObject> list(JsonObject seed, String key) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(key)) rows.add(e.getAsJsonObject());
        return rows;
    }

    /** The first record whose integer field key equals id, or null. */
    static JsonObject find(List<JsonObject> rows, String key, int id) {
        for (JsonObject row : rows) {
            if (row.has(key) && row.get(key).getAsInt() == id) return row;
        }
        return null;
    }

    /** One more than the largest id in the list. */
    static int nextId(List<JsonObject> rows, String key) {
        int max = 0;
        for (JsonObject row : rows) max = Math.max(max, row.get(key).getAsInt());
        return max + 1;
    }

    JsonObject memberByMobile(String mobileNo) {
        for (JsonObject m : members) {
            if (m.has("mobileNo") && m.get("mobileNo").getAsString().equals(mobileNo)) return m;
        }
        return null;
    }

    /** Makes a new 4-digit OTP for the member, keeps it for verification and "sends" it. */
    String sendOtp(JsonObject member) {
        String otp = String.valueOf(1000 + random.nextInt(9000));
        String mobileNo = member.get("mobileNo").getAsString();
        pendingOtps.put(member.get("memberId").getAsInt(), otp);
        outbox.put(mobileNo, otp);
        // The console stands in for the SMS gateway
        System.out.println("SMS to " + mobileNo + ": OTP " + otp);
        return otp;
    }

    /** True when otp is the member's pending OTP, which is then used up. */
    boolean checkOtp(int memberId, String otp) {
        String pending = pendingOtps.get(memberId);
        if (pending == null || !pending.equals(otp)) return false;
        pendingOtps.remove(memberId);
        return true;
    }

    String lastOtp(String mobileNo) {
        return outbox.get(mobileNo);
    }

    /** Keeps an uploaded file and returns the name it is served under. */
    String saveUpload(String prefix, Multipart.Part part) {
        String ext = "jpg";
        int dot = part.filename.lastIndexOf('.');
        String fromName = dot >= 0 ? part.filename.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        if (fromName.matches("[a-z0-9]{1,5}")) {
            ext = fromName;
        } else if (part.contentType.toLowerCase(Locale.ROOT).contains("png")) {
            ext = "png";
        }
        String name = prefix + "_" + (++uploadCount) + "." + ext;
        uploads.put(name, new Upload(part.contentType, part.data));
        return name;
    }

    Upload upload(String name) {
        return uploads.get(name);
    }
}
