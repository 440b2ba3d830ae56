/*
 * Stand-in for the app's notes server: what it holds in memory. Accounts (with their profile,
 * tags and SNS bindings), access tokens, follows, pushes and feedback, plus what the seed file
 * gives (tag suggestions, recommended and star accounts, school and exam names, the latest
 * version). It also renders accounts as the app's model/User and model/Profile read them, with
 * counts computed from what is held: followers and following here, posts, notes and topics from
 * count providers that the drops and notebook parts register (0 until they do).
 *
 * The server runs each call while holding this object's lock, and every public method here is
 * synchronized on it too, so other parts and tests may call them from any thread.
 */
package notesserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntUnaryOperator;

public class Store {

    /** Push types, as model/Push names them. */
    public static final int PUSH_TWEET_COMMENT = 1;
    public static final int PUSH_NOTE_UPDATE = 2;
    public static final int PUSH_FOLLOWER = 3;
    public static final int PUSH_COLLECTOR = 4;
    public static final int PUSH_AT = 5;
    public static final int PUSH_NOTE_SHARE = 6;

    /** The count fields of model/Profile that other parts supply through count providers. */
    public static final String POSTS_COUNT = "posts_count";
    public static final String NOTES_COUNT = "notes_count";
    public static final String NOTES_PUBLISH_COUNT = "notes_publish_count";
    public static final String TOPICS_COUNT = "topics_count";

    /** The fields of model/SnsToken. */
    public static final String[] SNS_STRING_FIELDS = {"avatar", "nickname", "oauth_home_url",
            "oauth_refresh_token", "oauth_token", "oauth_token_secret", "name", "oauth_uid"};

    public static final class Account {
        public final int id;
        public final String login;
        public String password;
        public String email = "";
        public String screenName;
        public String intro = "";
        public int gender;
        public String school = "";
        public String exam = "";
        public int provinceId;
        public int cityId;
        public String province = "";
        public String city = "";
        public int verified;
        public String verifiedInfo = "";
        public int star;
        public int status;
        /** One of the seed's recommended accounts. */
        public boolean recommended;
        public final long createdAt;
        public long lastLoginAt;
        /** The uploaded avatar/cover (a path in the file store on www.notes.example), or null. */
        public String avatarPath;
        public String coverPath;
        public final Set<Integer> tagIds = new LinkedHashSet<Integer>();
        /** SNS bindings by oauth_platform, each an SnsToken object. */
        public final Map<Integer, JsonObject> sns = new TreeMap<Integer, JsonObject>();

        Account(int id, String login, String password, long createdAt) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.screenName = login;
            this.createdAt = createdAt;
        }
    }

    public static final class Follow {
        /** Order of creation; the paging key of the friend lists. */
        public final int seq;
        public final int from;
        public final int to;
        public final long createdAt;

        Follow(int seq, int from, int to, long createdAt) {
            this.seq = seq;
            this.from = from;
            this.to = to;
            this.createdAt = createdAt;
        }
    }

    public static final class Push {
        public final long id;
        public final int to;
        public final int type;
        public final int from;
        public final JsonObject foreign;
        public final long createdAt;
        public boolean read;

        Push(long id, int to, int type, int from, JsonObject foreign, long createdAt) {
            this.id = id;
            this.to = to;
            this.type = type;
            this.from = from;
            this.foreign = foreign;
            this.createdAt = createdAt;
        }
    }

    public static final class Tag {
        public final int id;
        public final String name;
        public final int isTop;

        public Tag(int id, String name, int isTop) {
            this.id = id;
            this.name = name;
            this.isTop = isTop;
        }
    }

    public static final class Feedback {
        public final int userId;
        public final String content;
        public final long createdAt;

        Feedback(int userId, String content, long createdAt) {
            this.userId = userId;
            this.content = content;
            this.createdAt = createdAt;
        }
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<Integer, Account> mAccounts = new LinkedHashMap<Integer, Account>();
    private final Map<String, Integer> mTokens = new HashMap<String, Integer>();
    private final Map<Long, Follow> mFollows = new LinkedHashMap<Long, Follow>();
    private final List<Push> mPushes = new ArrayList<Push>();
    private final Map<Integer, Tag> mTags = new LinkedHashMap<Integer, Tag>();
    private final List<String> mSeedSchools = new ArrayList<String>();
    private final List<String> mSeedExams = new ArrayList<String>();
    private final List<Feedback> mFeedback = new ArrayList<Feedback>();
    private final Map<String, List<IntUnaryOperator>> mCounters = new HashMap<String, List<IntUnaryOperator>>();
    private JsonObject mVersion = new JsonObject();
    private int mNextUserId = 1;
    private int mNextFollowSeq = 1;
    private long mNextPushId = 1;

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /*
     * Seed
     */

    /** Loads the seed file (see stubs/server/seed.json). */
    public synchronized void loadSeed(Path file) throws IOException {
        JsonObject seed;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement e : array(seed, "tags")) {
            JsonObject t = e.getAsJsonObject();
            int id = t.get("tag_id").getAsInt();
            mTags.put(id, new Tag(id, t.get("tag").getAsString(), intOf(t, "is_top", 0)));
        }
        for (JsonElement e : array(seed, "recommended_users")) {
            seedAccount(e.getAsJsonObject()).recommended = true;
        }
        for (JsonElement e : array(seed, "star_users")) {
            seedAccount(e.getAsJsonObject()).star = 1;
        }
        for (JsonElement e : array(seed, "schools")) {
            mSeedSchools.add(e.getAsString());
        }
        for (JsonElement e : array(seed, "examinations")) {
            mSeedExams.add(e.getAsString());
        }
        if (seed.has("version")) {
            mVersion = seed.getAsJsonObject("version");
        }
    }

    private Account seedAccount(JsonObject u) {
        String login = u.get("login_name").getAsString();
        Account a = findByLogin(login);
        if (a == null) {
            // No one knows the password of a seed account unless the seed gives one.
            String password = u.has("password") ? u.get("password").getAsString() : newSecret();
            a = createAccount(login, password);
        }
        a.screenName = stringOf(u, "screen_name", login);
        a.intro = stringOf(u, "self_intro", "");
        a.gender = intOf(u, "gender", 0);
        a.verified = intOf(u, "is_verfied", 0);
        a.verifiedInfo = stringOf(u, "verified_info", "");
        a.school = stringOf(u, "school", "");
        a.exam = stringOf(u, "exam", "");
        return a;
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static String stringOf(JsonObject o, String name, String def) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : def;
    }

    private static int intOf(JsonObject o, String name, int def) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : def;
    }

    public synchronized List<Tag> tags() {
        return new ArrayList<Tag>(mTags.values());
    }

    public synchronized Tag tag(int id) {
        return mTags.get(id);
    }

    public synchronized List<String> seedSchools() {
        return new ArrayList<String>(mSeedSchools);
    }

    public synchronized List<String> seedExams() {
        return new ArrayList<String>(mSeedExams);
    }

    /** The latest version (model/Version), from the seed. */
    public synchronized JsonObject version() {
        return mVersion.deepCopy();
    }

    /*
     * Accounts and tokens
     */

    private String newSecret() {
        byte[] b = new byte[16];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** Creates an account; 400 (err_code 40002) when the login name is taken. */
    public synchronized Account createAccount(String login, String password) {
        if (login == null || login.isEmpty()) {
            throw ApiError.badRequest("missing field: username");
        }
        if (findByLogin(login) != null) {
            throw new ApiError(400, 40002, "the username " + login + " is already taken");
        }
        Account a = new Account(mNextUserId++, login, password, now());
        mAccounts.put(a.id, a);
        return a;
    }

    public synchronized Account user(int id) {
        return mAccounts.get(id);
    }

    /** The account of that id; 404 when there is none. */
    public synchronized Account requireUser(int id) {
        Account a = mAccounts.get(id);
        if (a == null) {
            throw ApiError.notFound("no such user: " + id);
        }
        return a;
    }

    /** The account of that login name (as in [AT login]name[/AT]), or null. */
    public synchronized Account findByLogin(String login) {
        if (login == null) {
            return null;
        }
        for (Account a : mAccounts.values()) {
            if (a.login.equals(login)) {
                return a;
            }
        }
        return null;
    }

    /** All accounts, in order of creation. */
    public synchronized List<Account> users() {
        return new ArrayList<Account>(mAccounts.values());
    }

    /** A new access token for the account; tokens stay valid until the server stops. */
    public synchronized String newToken(Account a) {
        String token = newSecret();
        mTokens.put(token, a.id);
        return token;
    }

    public synchronized Account byToken(String token) {
        Integer id = mTokens.get(token);
        return id == null ? null : mAccounts.get(id);
    }

    /*
     * SNS bindings
     */

    /** The account bound to that SNS account, or null. */
    public synchronized Account bySns(int platform, String uid) {
        for (Account a : mAccounts.values()) {
            JsonObject t = a.sns.get(platform);
            if (t != null && t.get("oauth_uid").getAsString().equals(uid)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Binds an SNS account (an SnsToken object) to the account, replacing its binding of the same
     * platform; 400 (err_code 40003) when that SNS account is bound to another account.
     */
    public synchronized void bindSns(Account a, JsonObject token) {
        int platform = token.get("oauth_platform").getAsInt();
        String uid = token.get("oauth_uid").getAsString();
        Account owner = bySns(platform, uid);
        if (owner != null && owner.id != a.id) {
            throw new ApiError(400, 40003, "this SNS account is already bound to another user");
        }
        a.sns.put(platform, token);
    }

    public synchronized boolean unbindSns(Account a, int platform) {
        return a.sns.remove(platform) != null;
    }

    /*
     * Follows
     */

    private static long followKey(int from, int to) {
        return ((long) from << 32) | (to & 0xffffffffL);
    }

    public synchronized boolean follows(int from, int to) {
        return mFollows.containsKey(followKey(from, to));
    }

    /**
     * from follows to; makes a push of type 3 (FOLLOWER) for to. False when it already did (or
     * when from and to are the same); 404 when either does not exist.
     */
    public synchronized boolean follow(int from, int to) {
        Account follower = requireUser(from);
        requireUser(to);
        if (from == to || follows(from, to)) {
            return false;
        }
        mFollows.put(followKey(from, to), new Follow(mNextFollowSeq++, from, to, now()));
        addPush(to, PUSH_FOLLOWER, from, userJson(follower, to));
        return true;
    }

    public synchronized boolean unfollow(int from, int to) {
        return mFollows.remove(followKey(from, to)) != null;
    }

    /** The follows of the people userId follows. */
    public synchronized List<Follow> following(int userId) {
        List<Follow> out = new ArrayList<Follow>();
        for (Follow f : mFollows.values()) {
            if (f.from == userId) {
                out.add(f);
            }
        }
        return out;
    }

    /** The follows of the people who follow userId. */
    public synchronized List<Follow> followers(int userId) {
        List<Follow> out = new ArrayList<Follow>();
        for (Follow f : mFollows.values()) {
            if (f.to == userId) {
                out.add(f);
            }
        }
        return out;
    }

    /** Ids of the accounts userId follows. */
    public synchronized Set<Integer> followingIds(int userId) {
        Set<Integer> out = new HashSet<Integer>();
        for (Follow f : following(userId)) {
            out.add(f.to);
        }
        return out;
    }

    /** Ids of the accounts that follow userId. */
    public synchronized Set<Integer> followerIds(int userId) {
        Set<Integer> out = new HashSet<Integer>();
        for (Follow f : followers(userId)) {
            out.add(f.from);
        }
        return out;
    }

    /** model/User's relation of other seen by viewer: bit 1 viewer follows other, bit 2 other follows viewer. */
    public synchronized int relation(int viewerId, int otherId) {
        if (viewerId == 0 || viewerId == otherId) {
            return 0;
        }
        return (follows(viewerId, otherId) ? 1 : 0) | (follows(otherId, viewerId) ? 2 : 0);
    }

    /*
     * Pushes
     */

    /**
     * Adds an unread push for user to: type 1-6 (model/Push), from the user from, about foreign
     * (the object it refers to: a drop, a note or a user, rendered as the app reads it). Returns
     * its push_id. Pushes to oneself are not made (returns 0).
     */
    public synchronized long addPush(int to, int type, int from, JsonObject foreign) {
        if (to == from) {
            return 0;
        }
        Push p = new Push(mNextPushId++, to, type, from, foreign == null ? new JsonObject() : foreign.deepCopy(),
                now());
        mPushes.add(p);
        return p.id;
    }

    /** The unread pushes of a user, oldest first. */
    public synchronized List<Push> unreadPushes(int userId) {
        List<Push> out = new ArrayList<Push>();
        for (Push p : mPushes) {
            if (p.to == userId && !p.read) {
                out.add(p);
            }
        }
        return out;
    }

    /** All pushes made, oldest first. */
    public synchronized List<Push> pushes() {
        return new ArrayList<Push>(mPushes);
    }

    /** Marks the user's pushes of those ids read; returns how many it marked. */
    public synchronized int markRead(int userId, Collection<Long> ids) {
        int n = 0;
        for (Push p : mPushes) {
            if (p.to == userId && !p.read && ids.contains(p.id)) {
                p.read = true;
                n++;
            }
        }
        return n;
    }

    /** A push as model/Push reads it; from is rendered as the receiver sees that user now. */
    public synchronized JsonObject pushJson(Push p) {
        JsonObject o = new JsonObject();
        o.addProperty("push_id", p.id);
        o.addProperty("type", p.type);
        o.addProperty("created_at", p.createdAt);
        Account from = mAccounts.get(p.from);
        o.add("from", from == null ? new JsonObject() : userJson(from, p.to));
        o.add("foreign", p.foreign.deepCopy());
        return o;
    }

    /*
     * Feedback
     */

    public synchronized void addFeedback(int userId, String content) {
        mFeedback.add(new Feedback(userId, content, now()));
    }

    public synchronized List<Feedback> feedback() {
        return new ArrayList<Feedback>(mFeedback);
    }

    /*
     * Counts
     */

    /**
     * Registers a provider of a count of model/Profile (POSTS_COUNT, NOTES_COUNT,
     * NOTES_PUBLISH_COUNT, TOPICS_COUNT): given a user id, it answers that user's count. The
     * counts of all providers of a field are added up.
     */
    public synchronized void registerCount(String field, IntUnaryOperator provider) {
        mCounters.computeIfAbsent(field, k -> new ArrayList<IntUnaryOperator>()).add(provider);
    }

    public synchronized int count(String field, int userId) {
        int n = 0;
        List<IntUnaryOperator> providers = mCounters.get(field);
        if (providers != null) {
            for (IntUnaryOperator p : providers) {
                n += p.applyAsInt(userId);
            }
        }
        return n;
    }

    /*
     * Rendering
     */

    public static String avatarUrl(int userId) {
        return FileStore.url(NotesServer.NOTES_HOST, "/avatar/" + userId);
    }

    public static String coverUrl(int userId) {
        return FileStore.url(NotesServer.NOTES_HOST, "/cover/" + userId);
    }

    /** An account as model/User reads it, with relation as viewerId sees it (0: no viewer). */
    public synchronized JsonObject userJson(Account a, int viewerId) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", a.id);
        o.addProperty("gender", a.gender);
        o.addProperty("is_verfied", a.verified);
        o.addProperty("is_star", a.star);
        o.addProperty("status", a.status);
        o.addProperty("screen_name", a.screenName);
        o.addProperty("login_name", a.login);
        o.addProperty("verified_info", a.verifiedInfo);
        o.addProperty("self_intro", a.intro);
        o.addProperty("avatar_url", avatarUrl(a.id));
        o.addProperty("created_at", a.createdAt);
        o.addProperty("relation", relation(viewerId, a.id));
        return o;
    }

    /** The user of that id as viewerId sees it; 404 when there is none. */
    public synchronized JsonObject userJson(int userId, int viewerId) {
        return userJson(requireUser(userId), viewerId);
    }

    /** An account as model/Profile reads it (User's fields and the profile's). */
    public synchronized JsonObject profileJson(Account a, int viewerId) {
        JsonObject o = userJson(a, viewerId);
        o.addProperty("reg_at", a.createdAt);
        o.addProperty("last_login_at", a.lastLoginAt);
        JsonObject weibo = a.sns.get(1);
        o.addProperty("weibo_url", weibo != null && weibo.has("oauth_home_url")
                ? weibo.get("oauth_home_url").getAsString() : "");
        o.addProperty("province_id", a.provinceId);
        o.addProperty("city_id", a.cityId);
        o.addProperty("province", a.province);
        o.addProperty("city", a.city);
        o.addProperty("school", a.school);
        o.addProperty("exam", a.exam);
        o.addProperty(NOTES_COUNT, count(NOTES_COUNT, a.id));
        o.addProperty(NOTES_PUBLISH_COUNT, count(NOTES_PUBLISH_COUNT, a.id));
        o.addProperty("followers_count", followers(a.id).size());
        o.addProperty("following_count", following(a.id).size());
        o.addProperty(POSTS_COUNT, count(POSTS_COUNT, a.id));
        o.addProperty(TOPICS_COUNT, count(TOPICS_COUNT, a.id));
        return o;
    }

    /** A tag as model/Tag reads it. */
    public static JsonObject tagJson(Tag t) {
        JsonObject o = new JsonObject();
        o.addProperty("tag_id", t.id);
        o.addProperty("tag", t.name);
        o.addProperty("is_top", t.isTop);
        return o;
    }

    /** Case-insensitive "contains", for searches. */
    public static boolean containsIgnoreCase(String text, String key) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT));
    }
}
