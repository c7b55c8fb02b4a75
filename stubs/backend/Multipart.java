// Stand-in for the app's REST backend: reads the multipart/form-data bodies the app builds with
// Apache MultipartEntityBuilder (text fields and a file field).
package backend;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Multipart {

    /** One part of the body: its text or file bytes, and the file name when it is a file. */
    public static class Part {
        public String name;
        public String fileName;
        public String contentType;
        public byte[] data;

        public String text() {
            Charset cs = StandardCharsets.UTF_8;
            if (contentType != null) {
                int i = contentType.toLowerCase().indexOf("charset=");
                if (i >= 0) {
                    String c = contentType.substring(i + 8).trim();
                    int end = c.indexOf(';');
                    if (end >= 0) c = c.substring(0, end);
                    try {
                        cs = Charset.forName(c.replace("\"", "").trim());
                    } catch (Exception e) {
                        cs = StandardCharsets.UTF_8;
                    }
                }
            }
            return new String(data, cs);
        }
    }

    /** Parts by field name; empty when the content type is not multipart or has no boundary. */
    public static Map<String, Part> parse(String contentTypeHeader, byte[] body) {
        Map<String, Part> parts = new HashMap<String, Part>();
        String boundary = param(contentTypeHeader, "boundary");
        if (boundary == null || body == null) return parts;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLineEnd(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            Part part = readPart(body, start, end);
            if (part != null && part.name != null) parts.put(part.name, part);
            pos = next;
        }
        return parts;
    }

    private static Part readPart(byte[] body, int start, int end) {
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headEnd = indexOf(body, sep, start);
        int dataStart;
        if (headEnd < 0 || headEnd > end) {
            sep = "\n\n".getBytes(StandardCharsets.ISO_8859_1);
            headEnd = indexOf(body, sep, start);
            if (headEnd < 0 || headEnd > end) return null;
        }
        dataStart = headEnd + sep.length;
        String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
        Part part = new Part();
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (key.equals("content-disposition")) {
                part.name = param(value, "name");
                part.fileName = param(value, "filename");
            } else if (key.equals("content-type")) {
                part.contentType = value;
            }
        }
        int len = Math.max(0, end - dataStart);
        part.data = new byte[len];
        System.arraycopy(body, dataStart, part.data, 0, len);
        return part;
    }

    /** A parameter of a header value, e.g. boundary of a content type or name of a disposition. */
    private static String param(String header, String key) {
        if (header == null) return null;
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
