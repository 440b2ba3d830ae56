/*
 * Stand-in for the app's notes server: the calls about drops. Posting drops (text, photo and
 * voice, retweets), the timelines (home, public with search, a user's, mentions, a topic's),
 * showing and deleting a drop, comments (post, list, delete), topics (search, the caller's,
 * today's top topic) and two resources outside the API root: a picture of a drop for SNS sharing
 * (screenshot/item/<id>) and a small web page of it (item/<id>). Topics and mentions are read from
 * the markup the app writes into text (ui/StyledText); a mention makes a push of type 5 (AT) and a
 * comment on another user's drop a push of type 1 (TWEET_COMMENT). Registers the profile counts
 * posts_count and topics_count.
 */
package notesserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropsApi implements NotesServer.Part {

    /**
     * The markup of ui/StyledText, in its order: topic (groups 1-2), mention (3-5, login in 4),
     * note (6-8) and URL (9-10).
     */
    private static final Pattern MARKUP = Pattern.compile("(\\[T\\](.+?)\\[/T\\])"
            + "|(\\[AT (.+?)\\](.+?)\\[/AT\\])"
            + "|(\\[N p=(\\d+?)\\](.+?)\\[/N\\])"
            + "|(^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])");

    /** The client names of the source codes the apps send (io/PostBody sends 2). */
    private static final Map<String, String> SOURCES = new HashMap<String, String>();

    static {
        SOURCES.put("2", "Android App");
    }

    /** Colour of the picture of a drop that has no photo (screenshot/item). */
    private static final int SCREENSHOT_COLOUR = 0xF2EEE4;

    /** AMR-NB: bytes of speech data of a frame, by the frame type in its header byte. */
    private static final int[] AMR_NB_FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    public static final class Drop {
        public final int id;
        public final int userId;
        public final String text;
        /** Paths in the file store: the photo on www.notes.example, the voice on www.voiceapp.example. */
        public final String photoPath;
        public final String voicePath;
        public final float duration;
        public final long postAt;
        public final String source;
        /** The drop this one retweets, or 0. */
        public final int regardingId;
        public final Set<Integer> topicIds = new LinkedHashSet<Integer>();
        public final Set<Integer> mentioned = new LinkedHashSet<Integer>();

        Drop(int id, int userId, String text, String photoPath, String voicePath, float duration, long postAt,
                String source, int regardingId) {
            this.id = id;
            this.userId = userId;
            this.text = text;
            this.photoPath = photoPath;
            this.voicePath = voicePath;
            this.duration = duration;
            this.postAt = postAt;
            this.source = source;
            this.regardingId = regardingId;
        }
    }

    public static final class Comment {
        public final int id;
        public final int dropId;
        public final int userId;
        public final String text;
        public final String voicePath;
        public final float duration;
        /** The user answered (reply_to), or 0. */
        public final int replyTo;
        public final long createdAt;
        public final String source;

        Comment(int id, int dropId, int userId, String text, String voicePath, float duration, int replyTo,
                long createdAt, String source) {
            this.id = id;
            this.dropId = dropId;
            this.userId = userId;
            this.text = text;
            this.voicePath = voicePath;
            this.duration = duration;
            this.replyTo = replyTo;
            this.createdAt = createdAt;
            this.source = source;
        }
    }

    public static final class Topic {
        public final int id;
        public final String title;
        /** The user whose drop named it first, and when. */
        public final int userId;
        public final long createdAt;

        Topic(int id, String title, int userId, long createdAt) {
            this.id = id;
            this.title = title;
            this.userId = userId;
            this.createdAt = createdAt;
        }
    }

    private NotesServer mServer;
    private Store mStore;
    private final Map<Integer, Drop> mDrops = new LinkedHashMap<Integer, Drop>();
    private final Map<Integer, Comment> mComments = new LinkedHashMap<Integer, Comment>();
    private final Map<Integer, Topic> mTopics = new LinkedHashMap<Integer, Topic>();
    private int mNextDropId = 1;
    private int mNextCommentId = 1;
    private int mNextTopicId = 1;
    /** What PeopleApi put at the topic picture's URL, shown while the top topic has no photo. */
    private FileStore.Stored mTopPlaceholder;

    @Override
    public void register(NotesServer server) {
        mServer = server;
        mStore = server.store;

        server.api("POST", "status/create", this::createDrop);
        server.api("GET", "status/home", this::home);
        server.api("GET", "status/public", this::publicDrops);
        server.api("GET", "status/user", c -> userDrops(c, c.caller().id));
        server.api("GET", "status/user/*", c -> userDrops(c, c.store.requireUser(c.intArg(0)).id));
        server.api("GET", "status/show/*", c -> {
            int viewer = c.caller().id;
            return Reply.item(render(requireDrop(c.intArg(0)), viewer, true));
        });
        server.api("GET", "status/at", c -> {
            int me = c.caller().id;
            return drops(c, d -> d.mentioned.contains(me));
        });
        server.api("GET", "status/topic", this::topicDrops);
        server.api("*", "status/destroy/*", this::destroyDrop);

        server.api("POST", "reply/create", this::createComment);
        server.api("GET", "reply/status/*", this::dropComments);
        server.api("GET", "reply/all", this::commentsOnMine);
        server.api("*", "reply/destroy/*", this::destroyComment);

        server.api("GET", "search/topic/all", this::allTopics);
        server.api("GET", "search/topic/user", this::userTopics);
        server.api("GET", "search/topic/top", this::topTopic);

        server.res("GET", "screenshot/item/*", this::screenshot);
        server.res("GET", "item/*", this::page);

        server.store.registerCount(Store.POSTS_COUNT, this::postsCount);
        server.store.registerCount(Store.TOPICS_COUNT, userId -> topicsOf(userId).size());

        mTopPlaceholder = server.files.get(NotesServer.NOTES_HOST, PeopleApi.TOPIC_TOP_PATH);
    }

    /*
     * For the notebook part
     */

    /** The drop as model/Tweet reads it, as viewerId sees it; null when there is none. */
    public JsonObject dropJson(int postId, int viewerId) {
        synchronized (mStore) {
            Drop d = mDrops.get(postId);
            return d == null ? null : render(d, viewerId, true);
        }
    }

    /** The user id of the drop's author, or null when there is no such drop. */
    public Integer ownerOf(int postId) {
        synchronized (mStore) {
            Drop d = mDrops.get(postId);
            return d == null ? null : d.userId;
        }
    }

    /** The drop's raw text (with its markup), or null when there is no such drop. */
    public String textOf(int postId) {
        synchronized (mStore) {
            Drop d = mDrops.get(postId);
            return d == null ? null : d.text;
        }
    }

    /*
     * Drops
     */

    /**
     * POST status/create, multipart (NewDropActivity: content, files photo and audio) or a form
     * (RetweetActivity: regarding_id, content). Answers {"item": the drop}, whose post_id
     * SingleTweetResponse reads.
     */
    private Reply createDrop(Call c) {
        Store.Account me = c.caller();
        String text = c.param("content", "");
        int regardingId = c.intParam("regarding_id", 0);
        if (regardingId != 0) {
            requireDrop(regardingId);
        }
        Call.Upload photo = upload(c, "photo");
        Call.Upload audio = upload(c, "audio");
        if (text.trim().isEmpty() && photo == null && audio == null && regardingId == 0) {
            throw ApiError.badRequest("an empty drop: no content, photo or audio");
        }
        String photoPath = photo == null ? null
                : c.server.files.save(photo, NotesServer.NOTES_HOST, "/uploads/photos");
        String voicePath = audio == null ? null
                : c.server.files.save(audio, NotesServer.VOICE_HOST, "/uploads/voices");
        Drop d = new Drop(mNextDropId++, me.id, text, photoPath, voicePath,
                audio == null ? 0 : durationOf(audio.data), Store.now(), sourceName(c), regardingId);
        Set<String> logins = new LinkedHashSet<String>();
        Matcher m = MARKUP.matcher(text);
        while (m.find()) {
            if (m.group(2) != null) {
                d.topicIds.add(topicNamed(m.group(2), me.id).id);
            } else if (m.group(4) != null) {
                logins.add(m.group(4));
            }
        }
        for (String login : logins) {
            Store.Account a = c.store.findByLogin(login);
            if (a != null) {
                d.mentioned.add(a.id);
            }
        }
        mDrops.put(d.id, d);
        for (int to : d.mentioned) {
            c.store.addPush(to, Store.PUSH_AT, me.id, render(d, to, true));
        }
        refreshTopPicture();
        return Reply.item(render(d, me.id, true));
    }

    /** The file part of that name, or null; 400 when it is there but empty. */
    private static Call.Upload upload(Call c, String name) {
        Call.Upload u = c.file(name);
        if (u != null && u.data.length == 0) {
            throw ApiError.badRequest("empty file: " + name);
        }
        return u;
    }

    private static String sourceName(Call c) {
        String code = c.param("source", "");
        String name = SOURCES.get(code);
        return name != null ? name : code.isEmpty() ? "Web" : code;
    }

    private Drop requireDrop(int id) {
        Drop d = mDrops.get(id);
        if (d == null) {
            throw ApiError.notFound("no such drop: " + id);
        }
        return d;
    }

    /** The drops that pass, newest first, paged by post_id (model/Tweets). */
    private Reply drops(Call c, Predicate<Drop> filter) {
        int viewer = c.caller().id;
        List<Drop> found = new ArrayList<Drop>();
        for (Drop d : mDrops.values()) {
            if (filter.test(d)) {
                found.add(d);
            }
        }
        return Reply.timePage(c, found, d -> d.id, d -> render(d, viewer, true));
    }

    /** GET status/home: the caller's drops and those of the people the caller follows. */
    private Reply home(Call c) {
        Store.Account me = c.caller();
        Set<Integer> following = c.store.followingIds(me.id);
        return drops(c, d -> d.userId == me.id || following.contains(d.userId));
    }

    /** GET status/public: everyone's drops; with q=key those whose text contains the key. */
    private Reply publicDrops(Call c) {
        c.caller();
        String key = c.param("q", "").trim();
        return drops(c, d -> key.isEmpty() || Store.containsIgnoreCase(d.text, key));
    }

    /** GET status/user (the caller's), status/user/<id>. */
    private Reply userDrops(Call c, int userId) {
        return drops(c, d -> d.userId == userId);
    }

    /** GET status/topic?topic_id=<id> or ?title=<title>: the drops that name the topic. */
    private Reply topicDrops(Call c) {
        c.caller();
        Topic t;
        int id = c.intParam("topic_id", 0);
        if (id != 0) {
            t = mTopics.get(id);
            if (t == null) {
                throw ApiError.notFound("no such topic: " + id);
            }
        } else {
            t = topicByTitle(c.require("title"));
        }
        int topicId = t == null ? 0 : t.id;
        return drops(c, d -> d.topicIds.contains(topicId));
    }

    /** GET status/destroy/<id>: deletes one of the caller's drops and its comments. */
    private Reply destroyDrop(Call c) {
        Store.Account me = c.caller();
        Drop d = requireDrop(c.intArg(0));
        if (d.userId != me.id) {
            throw new ApiError(403, 40300, "only its author may delete a drop");
        }
        mDrops.remove(d.id);
        mComments.values().removeIf(cm -> cm.dropId == d.id);
        NotebookApi notebooks = mServer.part(NotebookApi.class);
        if (notebooks != null) {
            notebooks.dropDeleted(d.id);
        }
        refreshTopPicture();
        return Reply.ok();
    }

    /**
     * A drop as model/Tweet reads it. The photo's original is a path that RowTweet appends to
     * www.notes.example (UriUtils.resUrl), the voice's a path that VoiceDrop appends to
     * http://www.voiceapp.example. A retweet carries the drop it retweets as regarding (one level).
     */
    private JsonObject render(Drop d, int viewerId, boolean withRegarding) {
        JsonObject o = new JsonObject();
        o.addProperty("post_id", d.id);
        Store.Account author = mStore.user(d.userId);
        o.add("user", author == null ? new JsonObject() : mStore.userJson(author, viewerId));
        JsonObject data = new JsonObject();
        data.addProperty("text", d.text);
        if (d.photoPath != null) {
            JsonObject photo = new JsonObject();
            photo.addProperty("original", d.photoPath.substring(1));
            photo.addProperty("thumb", d.photoPath.substring(1));
            data.add("photo", photo);
        }
        if (d.voicePath != null) {
            data.add("audio", voiceJson(d.voicePath, d.duration));
        }
        o.add("data", data);
        o.addProperty("post_at", d.postAt);
        o.addProperty("source", d.source);
        o.addProperty("type", "post");
        o.addProperty("reply_count", replyCount(d.id));
        o.addProperty("repost_count", repostCount(d.id));
        NotebookApi notebooks = mServer.part(NotebookApi.class);
        o.addProperty("notes_count", notebooks == null ? 0 : notebooks.notesCountOf(d.id, viewerId));
        Drop regarding = d.regardingId == 0 ? null : mDrops.get(d.regardingId);
        if (withRegarding && regarding != null) {
            o.add("regarding", render(regarding, viewerId, false));
        }
        return o;
    }

    private static JsonObject voiceJson(String path, float duration) {
        JsonObject v = new JsonObject();
        v.addProperty("original", path);
        v.addProperty("duration", duration);
        return v;
    }

    private int replyCount(int dropId) {
        int n = 0;
        for (Comment cm : mComments.values()) {
            if (cm.dropId == dropId) {
                n++;
            }
        }
        return n;
    }

    private int repostCount(int dropId) {
        int n = 0;
        for (Drop d : mDrops.values()) {
            if (d.regardingId == dropId) {
                n++;
            }
        }
        return n;
    }

    private int postsCount(int userId) {
        int n = 0;
        for (Drop d : mDrops.values()) {
            if (d.userId == userId) {
                n++;
            }
        }
        return n;
    }

    /*
     * Comments
     */

    /**
     * POST reply/create, multipart: regarding_id, content or file audio, optional reply_to (a user
     * id). Answers {"item": the comment}.
     */
    private Reply createComment(Call c) {
        Store.Account me = c.caller();
        Drop d = requireDrop(c.requireInt("regarding_id"));
        String text = c.param("content", "");
        Call.Upload audio = upload(c, "audio");
        if (text.trim().isEmpty() && audio == null) {
            throw ApiError.badRequest("an empty comment: no content or audio");
        }
        int replyTo = c.intParam("reply_to", 0);
        if (replyTo != 0 && c.store.user(replyTo) == null) {
            throw ApiError.badRequest("no such user to reply to: " + replyTo);
        }
        String voicePath = audio == null ? null
                : c.server.files.save(audio, NotesServer.VOICE_HOST, "/uploads/voices");
        Comment cm = new Comment(mNextCommentId++, d.id, me.id, text, voicePath,
                audio == null ? 0 : durationOf(audio.data), replyTo, Store.now(), sourceName(c));
        mComments.put(cm.id, cm);

        c.store.addPush(d.userId, Store.PUSH_TWEET_COMMENT, me.id, commentJson(cm, d.userId));
        Set<Integer> mentioned = new LinkedHashSet<Integer>();
        Matcher m = MARKUP.matcher(text);
        while (m.find()) {
            Store.Account a = m.group(4) == null ? null : c.store.findByLogin(m.group(4));
            if (a != null) {
                mentioned.add(a.id);
            }
        }
        for (int to : mentioned) {
            // PushService opens the drop of an AT push's post_id: the drop commented on.
            JsonObject foreign = commentJson(cm, to);
            foreign.addProperty("post_id", d.id);
            c.store.addPush(to, Store.PUSH_AT, me.id, foreign);
        }
        return Reply.item(commentJson(cm, me.id));
    }

    /**
     * A comment as model/Comment reads it: comment_id (its id for reply/destroy; no post_id, which
     * Comment.getId would take first), regarding_post_id, user, data (text, audio, reply_to),
     * created_at.
     */
    private JsonObject commentJson(Comment cm, int viewerId) {
        JsonObject o = new JsonObject();
        o.addProperty("comment_id", cm.id);
        o.addProperty("regarding_post_id", cm.dropId);
        Store.Account author = mStore.user(cm.userId);
        o.add("user", author == null ? new JsonObject() : mStore.userJson(author, viewerId));
        JsonObject data = new JsonObject();
        data.addProperty("text", cm.text);
        if (cm.voicePath != null) {
            data.add("audio", voiceJson(cm.voicePath, cm.duration));
        }
        Store.Account to = cm.replyTo == 0 ? null : mStore.user(cm.replyTo);
        if (to != null) {
            JsonObject r = new JsonObject();
            r.addProperty("id", to.id);
            r.addProperty("screen_name", to.screenName);
            data.add("reply_to", r);
        }
        o.add("data", data);
        o.addProperty("created_at", cm.createdAt);
        o.addProperty("source", cm.source);
        return o;
    }

    /** The comments that pass, newest first, paged by comment_id (model/Comments). */
    private Reply comments(Call c, int viewer, Predicate<Comment> filter) {
        List<Comment> found = new ArrayList<Comment>();
        for (Comment cm : mComments.values()) {
            if (filter.test(cm)) {
                found.add(cm);
            }
        }
        return Reply.timePage(c, found, cm -> cm.id, cm -> commentJson(cm, viewer));
    }

    /** GET reply/status/<id>: the comments on a drop. */
    private Reply dropComments(Call c) {
        int viewer = c.caller().id;
        Drop d = requireDrop(c.intArg(0));
        return comments(c, viewer, cm -> cm.dropId == d.id);
    }

    /** GET reply/all: the comments others made on the caller's drops. */
    private Reply commentsOnMine(Call c) {
        int me = c.caller().id;
        return comments(c, me, cm -> {
            Drop d = mDrops.get(cm.dropId);
            return d != null && d.userId == me && cm.userId != me;
        });
    }

    /** GET reply/destroy/<id>: deletes one of the caller's comments. */
    private Reply destroyComment(Call c) {
        Store.Account me = c.caller();
        Comment cm = mComments.get(c.intArg(0));
        if (cm == null) {
            throw ApiError.notFound("no such comment: " + c.arg(0));
        }
        if (cm.userId != me.id) {
            throw new ApiError(403, 40300, "only its author may delete a comment");
        }
        mComments.remove(cm.id);
        return Reply.ok();
    }

    /*
     * Topics
     */

    private Topic topicByTitle(String title) {
        for (Topic t : mTopics.values()) {
            if (t.title.equals(title)) {
                return t;
            }
        }
        return null;
    }

    /** The topic of that title, made when a drop of userId names it first. */
    private Topic topicNamed(String title, int userId) {
        Topic t = topicByTitle(title);
        if (t == null) {
            t = new Topic(mNextTopicId++, title, userId, Store.now());
            mTopics.put(t.id, t);
        }
        return t;
    }

    /** How many drops name the topic. */
    private int showups(Topic t) {
        int n = 0;
        for (Drop d : mDrops.values()) {
            if (d.topicIds.contains(t.id)) {
                n++;
            }
        }
        return n;
    }

    /**
     * A topic as model/Topic reads it: showup_count the drops that name it, followers_count the
     * people whose drops name it, user the one who named it first.
     */
    private JsonObject topicJson(Topic t, int viewerId) {
        Set<Integer> users = new LinkedHashSet<Integer>();
        for (Drop d : mDrops.values()) {
            if (d.topicIds.contains(t.id)) {
                users.add(d.userId);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("topic_id", t.id);
        o.addProperty("title", t.title);
        o.addProperty("followers_count", users.size());
        o.addProperty("showup_count", showups(t));
        o.addProperty("create_at", t.createdAt);
        Store.Account a = mStore.user(t.userId);
        if (a != null) {
            o.add("user", mStore.userJson(a, viewerId));
        }
        return o;
    }

    /**
     * A list of topics in the given order; the topic screens page it by offset (TopicBaseFragment)
     * or by time (SelectTopicFragment), so each gets its place from the end as key.
     */
    private Reply topics(Call c, int viewer, List<Topic> ordered) {
        int size = ordered.size();
        Map<Topic, Integer> keys = new HashMap<Topic, Integer>();
        for (int i = 0; i < size; i++) {
            keys.put(ordered.get(i), size - i);
        }
        return Reply.timePage(c, ordered, keys::get, t -> (JsonElement) topicJson(t, viewer));
    }

    /** The topics with the most drops first, then the newest. */
    private List<Topic> byShowups() {
        List<Topic> all = new ArrayList<Topic>(mTopics.values());
        Map<Topic, Integer> counts = new HashMap<Topic, Integer>();
        for (Topic t : all) {
            counts.put(t, showups(t));
        }
        all.sort((a, b) -> counts.get(a).equals(counts.get(b)) ? b.id - a.id : counts.get(b) - counts.get(a));
        return all;
    }

    /** GET search/topic/all: all topics, the most used first; with title=key those whose title contains it. */
    private Reply allTopics(Call c) {
        int viewer = c.caller().id;
        String key = c.param("title", "").trim();
        List<Topic> found = new ArrayList<Topic>();
        for (Topic t : byShowups()) {
            if (key.isEmpty() || Store.containsIgnoreCase(t.title, key)) {
                found.add(t);
            }
        }
        return topics(c, viewer, found);
    }

    /** The topics named in the user's drops, the most recently used first. */
    private List<Topic> topicsOf(int userId) {
        Set<Topic> used = new LinkedHashSet<Topic>();
        List<Drop> drops = new ArrayList<Drop>(mDrops.values());
        for (int i = drops.size() - 1; i >= 0; i--) {
            Drop d = drops.get(i);
            if (d.userId == userId) {
                for (int id : d.topicIds) {
                    used.add(mTopics.get(id));
                }
            }
        }
        return new ArrayList<Topic>(used);
    }

    /** GET search/topic/user: the topics the caller used. */
    private Reply userTopics(Call c) {
        int me = c.caller().id;
        return topics(c, me, topicsOf(me));
    }

    /** The topic with the most drops (the newest on a tie), or null while no drop names one. */
    private Topic top() {
        List<Topic> ordered = byShowups();
        return ordered.isEmpty() || showups(ordered.get(0)) == 0 ? null : ordered.get(0);
    }

    /** GET search/topic/top: {"item": today's topic} (model/TopTopic); 404 while there is none. */
    private Reply topTopic(Call c) {
        int viewer = c.caller().id;
        Topic t = top();
        if (t == null) {
            throw ApiError.notFound("no topic yet");
        }
        return Reply.item(topicJson(t, viewer));
    }

    /**
     * The picture RowSlidingMenuTopic shows for today's topic: the newest photo of a drop that
     * names it, else the placeholder that was there.
     */
    private void refreshTopPicture() {
        Topic t = top();
        FileStore.Stored picture = mTopPlaceholder;
        List<Drop> drops = new ArrayList<Drop>(mDrops.values());
        for (int i = drops.size() - 1; t != null && i >= 0; i--) {
            Drop d = drops.get(i);
            if (d.photoPath != null && d.topicIds.contains(t.id)) {
                picture = mServer.files.get(NotesServer.NOTES_HOST, d.photoPath);
                break;
            }
        }
        if (picture != null) {
            mServer.files.put(NotesServer.NOTES_HOST, PeopleApi.TOPIC_TOP_PATH, picture.data, picture.contentType);
        }
    }

    /*
     * Resources
     */

    /**
     * GET /screenshot/item/<id>: a picture of the drop for SNS sharing (util/ApiUtils): its photo,
     * else the photo of the drop it retweets, else a plain placeholder.
     */
    private Reply screenshot(Call c) {
        Drop d = requireDrop(c.intArg(0));
        Drop regarding = d.regardingId == 0 ? null : mDrops.get(d.regardingId);
        String path = d.photoPath != null ? d.photoPath : regarding != null ? regarding.photoPath : null;
        FileStore.Stored f = path == null ? null : c.server.files.get(NotesServer.NOTES_HOST, path);
        if (f != null) {
            return Reply.bytes(f.contentType, f.data);
        }
        return Reply.bytes("image/png", FileStore.solidPng(440, 220, SCREENSHOT_COLOUR));
    }

    /** GET /item/<id>: the web page of a drop (UriUtils.tweetUrl): its author, text and photo. */
    private Reply page(Call c) {
        Drop d = requireDrop(c.intArg(0));
        Store.Account a = c.store.user(d.userId);
        String name = a == null ? "" : a.screenName;
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(html(name)).append("</title></head>\n<body>\n<p><b>").append(html(name))
                .append("</b></p>\n<p>").append(html(plain(d.text)).replace("\n", "<br>")).append("</p>\n");
        Drop regarding = d.regardingId == 0 ? null : mDrops.get(d.regardingId);
        if (regarding != null) {
            Store.Account ra = c.store.user(regarding.userId);
            sb.append("<blockquote>").append(html(ra == null ? "" : ra.screenName)).append(": ")
                    .append(html(plain(regarding.text)).replace("\n", "<br>")).append("</blockquote>\n");
        }
        if (d.photoPath != null) {
            sb.append("<p><img src=\"").append(html(FileStore.url(NotesServer.NOTES_HOST, d.photoPath)))
                    .append("\" alt=\"\"></p>\n");
        }
        sb.append("</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The text as StyledText shows it: #topic#, @name, the notebook's title. */
    private static String plain(String text) {
        StringBuilder sb = new StringBuilder();
        Matcher m = MARKUP.matcher(text);
        int t = 0;
        while (m.find()) {
            String label = m.group(2) != null ? "#" + m.group(2) + "#"
                    : m.group(4) != null ? "@" + m.group(5)
                    : m.group(7) != null ? m.group(8) : m.group(9);
            sb.append(text, t, m.start()).append(label);
            t = m.end();
        }
        return sb.append(text.substring(t)).toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /*
     * Voice
     */

    /**
     * The length in seconds of a voice file: a 3GPP/MP4 file (what util/Voice records) by its movie
     * header, an AMR file by its 20 ms frames; 0 when it is neither.
     */
    static float durationOf(byte[] data) {
        byte[] amr = "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1);
        if (data.length >= amr.length && new String(data, 0, amr.length, StandardCharsets.ISO_8859_1)
                .equals("#!AMR\n")) {
            int frames = 0;
            for (int pos = amr.length; pos < data.length; pos += 1 + AMR_NB_FRAME_BYTES[(data[pos] >> 3) & 0x0F]) {
                frames++;
            }
            return frames * 0.02f;
        }
        int[] moov = box(data, 0, data.length, "moov");
        int[] mvhd = moov == null ? null : box(data, moov[0], moov[1], "mvhd");
        if (mvhd == null || mvhd[1] - mvhd[0] < 20) {
            return 0;
        }
        int p = mvhd[0];
        long timescale;
        long duration;
        if (data[p] == 1) {
            if (mvhd[1] - p < 32) {
                return 0;
            }
            timescale = uint32(data, p + 20);
            duration = (uint32(data, p + 24) << 32) | uint32(data, p + 28);
        } else {
            timescale = uint32(data, p + 12);
            duration = uint32(data, p + 16);
        }
        return timescale == 0 ? 0 : (float) ((double) duration / timescale);
    }

    /** The content {start, end} of the first box of that type between start and end, or null. */
    private static int[] box(byte[] data, int start, int end, String type) {
        int pos = start;
        while (pos + 8 <= end) {
            long size = uint32(data, pos);
            int header = 8;
            if (size == 1) {
                if (pos + 16 > end) {
                    return null;
                }
                size = (uint32(data, pos + 8) << 32) | uint32(data, pos + 12);
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end) {
                return null;
            }
            if (new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1).equals(type)) {
                return new int[] {pos + header, (int) (pos + size)};
            }
            pos += (int) size;
        }
        return null;
    }

    private static long uint32(byte[] d, int p) {
        return ((d[p] & 0xffL) << 24) | ((d[p + 1] & 0xffL) << 16) | ((d[p + 2] & 0xffL) << 8) | (d[p + 3] & 0xffL);
    }
}
