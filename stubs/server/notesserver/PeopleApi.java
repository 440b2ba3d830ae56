/*
 * Stand-in for the app's notes server: the calls about people. Profiles (read and edit, avatar
 * and cover uploads, and the avatar and cover pictures themselves), follows and the friend lists,
 * tags, the user searches and school/exam suggestions, and pushes (the unread list and marking
 * read). Also serves the topic-of-the-day picture's placeholder until something else is put at
 * its URL. A profile's province and city names come from the localities table, the one the app
 * ships for its location picker (src/main/assets/localities.sql), by the ids the app sends.
 */
package notesserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeopleApi implements NotesServer.Part {

    /** Placeholder colours of avatars (by user id), of covers, and of the topic picture. */
    private static final int[] AVATAR_COLOURS = {0x4A90D9, 0x4CAF6A, 0xE0883A, 0x9B59B6, 0xD9534F, 0x2FA7A7};
    private static final int COVER_COLOUR = 0xB7C6D8;
    private static final int TOPIC_COLOUR = 0x6F9A55;
    public static final String TOPIC_TOP_PATH = "/uploads/topics/top.jpg";
    /** A row of the localities script: INSERT INTO localities VALUES (id, 'name', parent_id). */
    private static final Pattern LOCALITY = Pattern.compile("VALUES \\((\\d+), '([^']*)', \\d+\\)");

    /** Locality names by id. */
    private final Map<Integer, String> mLocalities = new HashMap<Integer, String>();

    @Override
    public void register(NotesServer server) {
        loadLocalities(Paths.get(System.getProperty("notes.localities", "src/main/assets/localities.sql")));
        server.api("GET", "profile", c -> Reply.item(c.store.profileJson(c.caller(), c.caller().id)));
        server.api("GET", "profile/*", c -> {
            int viewer = c.caller().id;
            return Reply.item(c.store.profileJson(c.store.requireUser(c.intArg(0)), viewer));
        });
        server.api("POST", "profile", this::editProfile);
        server.api("POST", "setting/avatar", c -> upload(c, true));
        server.api("POST", "setting/cover", c -> upload(c, false));
        server.res("GET", "avatar/*", c -> picture(c, true));
        server.res("GET", "cover/*", c -> picture(c, false));

        server.api("POST", "friend/create", c -> follow(c, true));
        server.api("POST", "friend/destroy", c -> follow(c, false));
        server.api("GET", "friend/following", c -> friends(c, c.caller().id, true));
        server.api("GET", "friend/following/*", c -> friends(c, c.store.requireUser(c.intArg(0)).id, true));
        server.api("GET", "friend/followers", c -> friends(c, c.caller().id, false));
        server.api("GET", "friend/followers/*", c -> friends(c, c.store.requireUser(c.intArg(0)).id, false));

        server.api("GET", "tag/suggestions", this::tagSuggestions);
        server.api("GET", "tag/user", c -> userTags(c, c.caller()));
        server.api("POST", "tag/update", this::updateTags);

        server.api("GET", "search/user/recommended", this::recommended);
        server.api("GET", "search/user/star", c -> {
            Store.Account me = c.caller();
            return users(c, a -> a.star == 1 && a.id != me.id);
        });
        server.api("GET", "search/user/public", this::searchPublic);
        server.api("GET", "search/user/alumnus", c -> {
            Store.Account me = c.caller();
            String school = c.param("school", "").trim();
            return users(c, a -> !school.isEmpty() && a.id != me.id && a.school.equals(school));
        });
        server.api("GET", "search/user/classmates", c -> {
            Store.Account me = c.caller();
            String exam = c.param("exam", "").trim();
            return users(c, a -> !exam.isEmpty() && a.id != me.id && a.exam.equals(exam));
        });
        server.api("GET", "search/suggestions/schools", c -> suggestions(c, true));
        server.api("GET", "search/suggestions/examinations", c -> suggestions(c, false));

        server.api("GET", "push", this::pushes);
        server.api("POST", "push/read", c -> {
            Store.Account me = c.caller();
            c.store.markRead(me.id, c.requireIds("id"));
            return Reply.ok();
        });

        if (!server.files.has(NotesServer.NOTES_HOST, TOPIC_TOP_PATH)) {
            server.files.put(NotesServer.NOTES_HOST, TOPIC_TOP_PATH, FileStore.solidPng(320, 160, TOPIC_COLOUR),
                    "image/png");
        }
    }

    private void loadLocalities(Path file) {
        if (!Files.exists(file)) {
            return;
        }
        try {
            Matcher m = LOCALITY.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            while (m.find()) {
                mLocalities.put(Integer.parseInt(m.group(1)), m.group(2));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /*
     * Profile
     */

    /**
     * POST profile: any of screen_name, self_intro, gender, province_id, city_id, province, city,
     * school, exam; what is not sent stays as it was, and an id sent without its name takes the
     * locality's name. Answers {"item": profile}.
     */
    private Reply editProfile(Call c) {
        Store.Account a = c.caller();
        if (c.has("screen_name")) {
            String name = c.param("screen_name").trim();
            if (name.isEmpty()) {
                throw ApiError.badRequest("the screen name must not be empty");
            }
            a.screenName = name;
        }
        if (c.has("self_intro")) {
            a.intro = c.param("self_intro");
        }
        if (c.has("gender")) {
            a.gender = c.intParam("gender", a.gender);
        }
        if (c.has("province_id")) {
            a.provinceId = c.intParam("province_id", a.provinceId);
            a.province = mLocalities.getOrDefault(a.provinceId, "");
        }
        if (c.has("city_id")) {
            a.cityId = c.intParam("city_id", a.cityId);
            a.city = mLocalities.getOrDefault(a.cityId, "");
        }
        if (c.has("province")) {
            a.province = c.param("province");
        }
        if (c.has("city")) {
            a.city = c.param("city");
        }
        if (c.has("school")) {
            a.school = c.param("school").trim();
        }
        if (c.has("exam")) {
            a.exam = c.param("exam").trim();
        }
        return Reply.item(c.store.profileJson(a, a.id));
    }

    /** POST setting/avatar or setting/cover, multipart with the picture as "photo". */
    private Reply upload(Call c, boolean avatar) {
        Store.Account a = c.caller();
        Call.Upload photo = c.file("photo");
        if (photo == null || photo.data.length == 0) {
            throw ApiError.badRequest("missing file: photo");
        }
        String path = c.server.files.save(photo, NotesServer.NOTES_HOST,
                avatar ? "/uploads/avatars/" + a.id : "/uploads/covers/" + a.id);
        if (avatar) {
            a.avatarPath = path;
        } else {
            a.coverPath = path;
        }
        return Reply.item(FileStore.url(NotesServer.NOTES_HOST, path));
    }

    /** GET /avatar/<id>, /cover/<id>: the upload, else a placeholder of one colour. */
    private Reply picture(Call c, boolean avatar) {
        Store.Account a = c.store.requireUser(c.intArg(0));
        String path = avatar ? a.avatarPath : a.coverPath;
        FileStore.Stored f = path == null ? null : c.server.files.get(NotesServer.NOTES_HOST, path);
        if (f != null) {
            return Reply.bytes(f.contentType, f.data);
        }
        byte[] png = avatar ? FileStore.solidPng(96, AVATAR_COLOURS[a.id % AVATAR_COLOURS.length])
                : FileStore.solidPng(320, 160, COVER_COLOUR);
        return Reply.bytes("image/png", png);
    }

    /*
     * Follows
     */

    /** POST friend/create, friend/destroy: id, one user id or a comma-separated list. */
    private Reply follow(Call c, boolean create) {
        Store.Account me = c.caller();
        List<Long> ids = c.requireIds("id");
        for (long id : ids) {
            c.store.requireUser((int) id);
        }
        for (long id : ids) {
            if (create) {
                c.store.follow(me.id, (int) id);
            } else {
                c.store.unfollow(me.id, (int) id);
            }
        }
        return Reply.ok();
    }

    /** The people userId follows (following) or who follow userId, newest follow first. */
    private Reply friends(Call c, int userId, boolean following) {
        int viewer = c.caller().id;
        List<Store.Follow> follows = following ? c.store.following(userId) : c.store.followers(userId);
        return Reply.timePage(c, follows, f -> f.seq,
                f -> c.store.userJson(following ? f.to : f.from, viewer));
    }

    /*
     * Tags
     */

    /** GET tag/suggestions: the seed's tags; with is_top=1 only the top ones. */
    private Reply tagSuggestions(Call c) {
        c.caller();
        boolean top = c.intParam("is_top", 0) == 1;
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (Store.Tag t : c.store.tags()) {
            if (!top || t.isTop == 1) {
                items.add(Store.tagJson(t));
            }
        }
        return Reply.whole(items);
    }

    private Reply userTags(Call c, Store.Account a) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (int id : a.tagIds) {
            Store.Tag t = c.store.tag(id);
            if (t != null) {
                items.add(Store.tagJson(t));
            }
        }
        return Reply.whole(items);
    }

    /** POST tag/update: id, the comma-separated tag ids the caller has from now on. */
    private Reply updateTags(Call c) {
        Store.Account a = c.caller();
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (long id : c.requireIds("id")) {
            if (c.store.tag((int) id) == null) {
                throw ApiError.badRequest("no such tag: " + id);
            }
            ids.add((int) id);
        }
        a.tagIds.clear();
        a.tagIds.addAll(ids);
        return Reply.ok();
    }

    /*
     * User search
     */

    /** The accounts that pass, in order of creation, paged by offset. */
    private Reply users(Call c, Predicate<Store.Account> filter) {
        int viewer = c.caller().id;
        List<Store.Account> found = new ArrayList<Store.Account>();
        for (Store.Account a : c.store.users()) {
            if (filter.test(a)) {
                found.add(a);
            }
        }
        return Reply.offsetPage(c, found, a -> c.store.userJson(a, viewer));
    }

    /** GET search/user/recommended: the recommended accounts; notfollowing=1 leaves out those the caller follows. */
    private Reply recommended(Call c) {
        Store.Account me = c.caller();
        boolean notFollowing = c.intParam("notfollowing", 0) == 1;
        Set<Integer> following = c.store.followingIds(me.id);
        return users(c, a -> a.recommended && a.id != me.id && !(notFollowing && following.contains(a.id)));
    }

    /** GET search/user/public?name=key: screen name or login name contains the key. */
    private Reply searchPublic(Call c) {
        c.caller();
        String key = c.param("name", "").trim();
        return users(c, a -> !key.isEmpty()
                && (Store.containsIgnoreCase(a.screenName, key) || Store.containsIgnoreCase(a.login, key)));
    }

    /**
     * GET search/suggestions/schools?q=key, search/suggestions/examinations?q=key: the names that
     * contain the key, from the seed and from what users set in their profiles; a list of strings
     * paged by time (the screens page these lists that way), with the position as key.
     */
    private Reply suggestions(Call c, boolean schools) {
        c.caller();
        String key = c.param("q", "").trim();
        Set<String> names = new TreeSet<String>(schools ? c.store.seedSchools() : c.store.seedExams());
        for (Store.Account a : c.store.users()) {
            names.add(schools ? a.school : a.exam);
        }
        List<String> found = new ArrayList<String>();
        for (String n : names) {
            if (!n.isEmpty() && Store.containsIgnoreCase(n, key)) {
                found.add(n);
            }
        }
        int size = found.size();
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            positions.add(i);
        }
        return Reply.timePage(c, positions, i -> size - i, i -> (JsonElement) new JsonPrimitive(found.get(i)));
    }

    /*
     * Pushes
     */

    /** GET push: the caller's unread pushes (model/Pushes), oldest first. */
    private Reply pushes(Call c) {
        Store.Account me = c.caller();
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (Store.Push p : c.store.unreadPushes(me.id)) {
            items.add(c.store.pushJson(p));
        }
        return Reply.whole(items);
    }
}
