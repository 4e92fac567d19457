/*
 * Splits a multipart body into text fields and file parts. parse takes the boundary from the
 * Content-Type value and walks the body from one delimiter to the next with a byte search. It
 * hands each part's header block and bytes to add, which stores the part under its name as a file
 * when the disposition has a filename, and as a UTF-8 string otherwise.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A multipart/form-data body split into its text fields and its file parts, as OkHttp's
 * MultipartBody writes them for the app's registration and profile uploads.
 */
final class Multipart {

    /** One file part: the client's file name, its declared type and its bytes. */
    static final class Part {
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String filename, String contentType, byte[] data) {
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("(?:^|;)\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final byte[] HEADER_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, Part> files = new LinkedHashMap<>();

    /**
     * Parses the body; throws IllegalArgumentException when it is not well-formed multipart.
     */
    static Multipart parse(String contentType, byte[] body) {
        Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || !b.find()) {
            throw new IllegalArgumentException("Expected a multipart/form-data body");
        }
        byte[] delimiter = ("--" + b.group(2)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + b.group(2)).getBytes(StandardCharsets.ISO_8859_1);
        Multipart result = new Multipart();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) throw new IllegalArgumentException("Multipart boundary not found");
        while (true) {
            pos += delimiter.length;
            // "--" right after a delimiter closes the body
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break;
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
            int headerEnd = indexOf(body, HEADER_END, pos);
            if (headerEnd < 0) throw new IllegalArgumentException("Multipart part without headers");
            int end = indexOf(body, nextDelimiter, headerEnd + 4);
            if (end < 0) throw new IllegalArgumentException("Multipart body not closed");
            result.add(new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8),
                    Arrays.copyOfRange(body, headerEnd + 4, end));
            pos = end + 2;
        }
        return result;
    }

    private void add(String headers, byte[] data) {
        String disposition = null;
        String type = "application/octet-stream";
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            if (key.equals("content-disposition")) disposition = line.substring(colon + 1).trim();
            if (key.equals("content-type")) type = line.substring(colon + 1).trim();
        }
        if (disposition == null) throw new IllegalArgumentException("Multipart part without Content-Disposition");
        Matcher name = NAME.matcher(disposition);
        if (!name.find()) throw new IllegalArgumentException("Multipart part without a name");
        Matcher filename = FILENAME.matcher(disposition);
        if (filename.find()) {
            files.put(name.group(1), new Part(filename.group(1), type, data));
        } else {
            fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
