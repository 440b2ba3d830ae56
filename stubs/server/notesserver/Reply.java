/*
 * Stand-in for the app's notes server: what a handler answers. JSON replies are shaped as the
 * app's model classes read them with Gson: one object as {"item": ...}, lists as ArrayResponse
 * ({"items", "total", "limit", "previous", "next"}), errors as ErrorResponse ({"err_code",
 * "message"}); files go back as raw bytes. The paging helpers answer the two ways the app's list
 * screens page (ui/BaseListFragment, ui/NetworkListFragment):
 * - by time (timePage): the screen sends next=<highest key it has> when pulled from the top
 *   (0 at first) and previous=<lowest key it has> when pulled from the end (Integer.MAX_VALUE at
 *   first); the reply's previous/next are the lowest/highest key of the page, 0 when it is empty.
 * - by offset (offsetPage): the screen sends offset=<rows it has> (or next=0 when pulled from the
 *   top, which starts over); the reply's previous is the offset after this page.
 */
package notesserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

public final class Reply {

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    public static final String JSON_TYPE = "application/json; charset=utf-8";

    public final int status;
    public final String contentType;
    public final byte[] body;

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /**
     * JSON is sent as ASCII, every other character written as a JSON unicode escape: Volley's
     * HttpHeaderParser looks the charset up under "Content-Type" exactly, the JDK's server sends
     * that header as "Content-type", and Volley then reads the body as ISO-8859-1.
     */
    public static Reply json(int status, JsonElement json) {
        String text = GSON.toJson(json);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch < 0x80) {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return new Reply(status, JSON_TYPE, sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    public static Reply json(JsonElement json) {
        return json(200, json);
    }

    /** {"item": item} */
    public static Reply item(JsonElement item) {
        JsonObject o = new JsonObject();
        o.add("item", item);
        return json(o);
    }

    /** {"item": "text"} */
    public static Reply item(String item) {
        JsonObject o = new JsonObject();
        o.addProperty("item", item);
        return json(o);
    }

    /** {"success": 1}, the answer of a call that only does something. */
    public static Reply ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", 1);
        return json(o);
    }

    public static JsonObject errorJson(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("err_code", code);
        o.addProperty("message", message);
        return o;
    }

    public static Reply error(int status, int code, String message) {
        return json(status, errorJson(code, message));
    }

    public static Reply error(ApiError e) {
        return error(e.status, e.code, e.getMessage());
    }

    public static Reply bytes(String contentType, byte[] data) {
        return new Reply(200, contentType, data);
    }

    /** An ArrayResponse object. */
    public static JsonObject list(List<? extends JsonElement> items, int total, int limit, int previous,
            int next) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        JsonObject o = new JsonObject();
        o.add("items", a);
        o.addProperty("total", total);
        o.addProperty("limit", limit);
        o.addProperty("previous", previous);
        o.addProperty("next", next);
        return o;
    }

    /** A list sent whole, with no paging (previous and next 0). */
    public static Reply whole(List<? extends JsonElement> items) {
        return json(list(items, items.size(), items.size(), 0, 0));
    }

    /**
     * A page of a list paged by time. key gives each element's paging key (a creation sequence
     * number or time; larger is newer); the page is newest first. Also answers offset=N, for a
     * screen that pages this list by offset.
     */
    public static <T> Reply timePage(Call call, Collection<T> all, ToIntFunction<T> key,
            Function<T, JsonElement> render) {
        int limit = call.limit();
        List<T> sorted = new ArrayList<T>(all);
        sorted.sort(Comparator.comparingInt(key).reversed());
        List<T> page = new ArrayList<T>();
        if (call.has("offset")) {
            int offset = Math.max(0, call.intParam("offset", 0));
            for (int i = offset; i < sorted.size() && page.size() < limit; i++) {
                page.add(sorted.get(i));
            }
            return json(list(render(page, render), sorted.size(), limit, offset + page.size(), 0));
        }
        if (call.has("previous")) {
            long previous = call.longParam("previous", Integer.MAX_VALUE);
            for (T t : sorted) {
                if (page.size() == limit) {
                    break;
                }
                if (key.applyAsInt(t) < previous) {
                    page.add(t);
                }
            }
        } else if (call.has("next") && call.longParam("next", 0) > 0) {
            // Newer than what the screen has: the ones just after it, so that no gap is left when
            // there are more than a page of them (the next pull fetches the rest).
            long next = call.longParam("next", 0);
            List<T> newer = new ArrayList<T>();
            for (T t : sorted) {
                if (key.applyAsInt(t) > next) {
                    newer.add(t);
                }
            }
            page.addAll(newer.subList(Math.max(0, newer.size() - limit), newer.size()));
        } else {
            page.addAll(sorted.subList(0, Math.min(limit, sorted.size())));
        }
        int previous = 0;
        int next = 0;
        if (!page.isEmpty()) {
            previous = key.applyAsInt(page.get(page.size() - 1));
            next = key.applyAsInt(page.get(0));
        }
        return json(list(render(page, render), sorted.size(), limit, previous, next));
    }

    /**
     * A page of a list paged by offset, in the given order. The reply's previous is the offset
     * after this page.
     */
    public static <T> Reply offsetPage(Call call, List<T> all, Function<T, JsonElement> render) {
        int limit = call.limit();
        int offset = Math.max(0, call.intParam("offset", 0));
        List<T> page = new ArrayList<T>();
        for (int i = offset; i < all.size() && page.size() < limit; i++) {
            page.add(all.get(i));
        }
        return json(list(render(page, render), all.size(), limit, offset + page.size(), 0));
    }

    private static <T> List<JsonElement> render(List<T> page, Function<T, JsonElement> render) {
        List<JsonElement> out = new ArrayList<JsonElement>();
        for (T t : page) {
            out.add(render.apply(t));
        }
        return out;
    }
}
