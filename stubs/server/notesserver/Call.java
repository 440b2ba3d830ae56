/*
 * Stand-in for the app's notes server: one request as a handler sees it. The host and path come
 * from the absolute URI a proxied request carries (a plain path counts as www.notes.example).
 * Parameters are read as the app sends them: GET parameters URL-decoded from the query; POST form
 * bodies (io/PostBody: "access_token=...&source=2&k=v") split on '&' and the first '=', then
 * URL-decoded as queries are; multipart bodies (io/MultipartRequest) parsed from the
 * boundary in the Content-Type into string fields and files. When a name is given more than once,
 * the last value counts.
 */
package notesserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Call {

    /** A file part of a multipart body. */
    public static final class Upload {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        public Upload(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public static final int DEFAULT_LIMIT = 25;
    public static final int MAX_LIMIT = 200;

    public final NotesServer server;
    public final Store store;
    public final String method;
    /** Lower-case host, e.g. www.notes.example. */
    public final String host;
    /** Decoded path, e.g. /v2.0/profile/3. */
    public final String path;
    public final List<String> segments;
    public final byte[] body;
    public final String contentType;

    private final Map<String, String> mQuery = new LinkedHashMap<String, String>();
    private final Map<String, String> mForm = new LinkedHashMap<String, String>();
    private final Map<String, Upload> mFiles = new LinkedHashMap<String, Upload>();
    private List<String> mArgs = Collections.emptyList();

    Call(NotesServer server, HttpExchange exchange) throws IOException {
        this(server, exchange.getRequestMethod(), exchange.getRequestURI(),
                exchange.getRequestHeaders().getFirst("Content-Type"),
                readAll(exchange.getRequestBody()));
    }

    /** A call built by hand, e.g. by a test. */
    public Call(NotesServer server, String method, URI uri, String contentType, byte[] body) {
        this.server = server;
        this.store = server.store;
        this.method = method.toUpperCase(Locale.ROOT);
        this.host = uri.getHost() == null ? NotesServer.NOTES_HOST : uri.getHost().toLowerCase(Locale.ROOT);
        this.path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        List<String> segs = new ArrayList<String>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                segs.add(s);
            }
        }
        this.segments = Collections.unmodifiableList(segs);
        this.body = body == null ? new byte[0] : body;
        this.contentType = contentType == null ? "" : contentType;
        parsePairs(uri.getRawQuery(), mQuery);
        if (this.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            parseMultipart();
        } else if (this.body.length > 0) {
            parsePairs(new String(this.body, StandardCharsets.UTF_8), mForm);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    /*
     * Parameters
     */

    /** A body field (form or multipart string), else a query parameter, else null. */
    public String param(String name) {
        String v = mForm.get(name);
        return v != null ? v : mQuery.get(name);
    }

    public String param(String name, String def) {
        String v = param(name);
        return v == null ? def : v;
    }

    public boolean has(String name) {
        return param(name) != null;
    }

    /** The value, which must be there and not empty, else 400. */
    public String require(String name) {
        String v = param(name);
        if (v == null || v.isEmpty()) {
            throw ApiError.badRequest("missing field: " + name);
        }
        return v;
    }

    public int intParam(String name, int def) {
        String v = param(name);
        if (v == null || v.trim().isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("not a number: " + name + "=" + v);
        }
    }

    public long longParam(String name, long def) {
        String v = param(name);
        if (v == null || v.trim().isEmpty()) {
            return def;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("not a number: " + name + "=" + v);
        }
    }

    public int requireInt(String name) {
        require(name);
        return intParam(name, 0);
    }

    /** A comma-separated list of numbers (e.g. id=3,7,12), which must be there. */
    public List<Long> requireIds(String name) {
        List<Long> ids = new ArrayList<Long>();
        for (String s : require(name).split(",")) {
            if (s.trim().isEmpty()) {
                continue;
            }
            try {
                ids.add(Long.parseLong(s.trim()));
            } catch (NumberFormatException e) {
                throw ApiError.badRequest("not a number in " + name + ": " + s);
            }
        }
        if (ids.isEmpty()) {
            throw ApiError.badRequest("missing field: " + name);
        }
        return ids;
    }

    /** The limit a list call asks for, DEFAULT_LIMIT when it sends none. */
    public int limit() {
        int limit = intParam("limit", DEFAULT_LIMIT);
        return limit <= 0 ? DEFAULT_LIMIT : Math.min(limit, MAX_LIMIT);
    }

    /** The query parameters (last value of each). */
    public Map<String, String> query() {
        return Collections.unmodifiableMap(mQuery);
    }

    /** The body's fields (form or multipart strings, last value of each). */
    public Map<String, String> form() {
        return Collections.unmodifiableMap(mForm);
    }

    /** The file part of that name, or null. */
    public Upload file(String name) {
        return mFiles.get(name);
    }

    public Map<String, Upload> files() {
        return Collections.unmodifiableMap(mFiles);
    }

    /** What the route's wildcards matched: arg(0) for the first '*', and so on. */
    public String arg(int i) {
        if (i >= mArgs.size()) {
            throw ApiError.notFound("not found: " + path);
        }
        return mArgs.get(i);
    }

    /** A wildcard's match as a number; 404 when it is not one. */
    public int intArg(int i) {
        try {
            return Integer.parseInt(arg(i));
        } catch (NumberFormatException e) {
            throw ApiError.notFound("not found: " + path);
        }
    }

    void setArgs(List<String> args) {
        mArgs = args;
    }

    /*
     * The caller
     */

    /** The access_token sent (query, form or multipart field), or null. */
    public String token() {
        return param("access_token");
    }

    /** The account whose token the call carries, or null. */
    public Store.Account callerOrNull() {
        String token = token();
        return token == null ? null : store.byToken(token);
    }

    /** The account whose token the call carries; 401 (err_code 40100) when there is none. */
    public Store.Account caller() {
        Store.Account a = callerOrNull();
        if (a == null) {
            throw ApiError.unauthorized();
        }
        return a;
    }

    /*
     * Parsing
     */

    /** Reads "k=v&k2=v2" (a query or a form body), URL-decoded, into the map. */
    private static void parsePairs(String text, Map<String, String> into) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DISP_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DISP_FILENAME = Pattern.compile("(?:^|;)\\s*filename=\"([^\"]*)\"",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^;\"\\s]+)",
            Pattern.CASE_INSENSITIVE);

    private void parseMultipart() {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) {
            throw ApiError.badRequest("multipart body without a boundary");
        }
        String boundary = m.group(2) != null ? m.group(2) : m.group(1);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] partEnd = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw ApiError.badRequest("multipart body without its boundary");
        }
        pos += delimiter.length;
        while (pos + 1 < body.length) {
            if (body[pos] == '-' && body[pos + 1] == '-') {
                break; // closing delimiter
            }
            // skip the rest of the delimiter line
            int lineEnd = indexOf(body, new byte[] {'\r', '\n'}, pos);
            if (lineEnd < 0) {
                break;
            }
            int headersStart = lineEnd + 2;
            int headersEnd = indexOf(body, new byte[] {'\r', '\n', '\r', '\n'}, headersStart);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart,
                    StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentEnd = indexOf(body, partEnd, contentStart);
            if (contentEnd < 0) {
                throw ApiError.badRequest("multipart part without an end");
            }
            byte[] content = new byte[contentEnd - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            addPart(headers, content);
            pos = contentEnd + partEnd.length;
        }
    }

    private void addPart(String headers, byte[] content) {
        String disposition = "";
        String type = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (name.equals("content-disposition")) {
                disposition = value;
            } else if (name.equals("content-type")) {
                type = value;
            }
        }
        Matcher n = DISP_NAME.matcher(disposition);
        if (!n.find()) {
            return;
        }
        String name = n.group(1);
        Matcher f = DISP_FILENAME.matcher(disposition);
        if (f.find()) {
            mFiles.put(name, new Upload(name, f.group(1), type, content));
        } else {
            Charset cs = StandardCharsets.UTF_8;
            if (type != null) {
                Matcher c = CHARSET.matcher(type);
                if (c.find()) {
                    try {
                        cs = Charset.forName(c.group(1));
                    } catch (Exception e) {
                        cs = StandardCharsets.UTF_8;
                    }
                }
            }
            mForm.put(name, new String(content, cs));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
