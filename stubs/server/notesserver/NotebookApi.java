/*
 * Stand-in for the app's notes server: the notebook calls. Notebooks (title, description,
 * privacy, owner, times), their chapters ("sections", each notebook with its uncategorised one
 * that cannot be deleted, ordered last), the drops filed in each chapter, the notebooks' followers
 * and their comments, all kept in memory. Lists: hot, followed, by owner, by drop, related, the
 * followers of a notebook; following, sharing and filing make pushes. Private notebooks are seen
 * by their owner only. Drops themselves are the drops part's (DropsApi): it renders them, and
 * tells this part when one is deleted.
 */
package notesserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NotebookApi implements NotesServer.Part {

    /** The title of the chapter every notebook has (the app refuses to delete one so named). */
    public static final String UNCATEGORISED_TITLE = "\u672a\u5206\u7c7b";
    /** The uncategorised chapter's order: after all the others. */
    public static final int UNCATEGORISED_ORDER = 999;

    static final class Notebook {
        final int id;
        final int owner;
        String title;
        String description;
        int isPrivate;
        final long createdAt;
        long updatedAt;
        final List<Section> sections = new ArrayList<Section>();
        /** Followers by user id, in order of following. */
        final Map<Integer, NoteFollow> followers = new LinkedHashMap<Integer, NoteFollow>();

        Notebook(int id, int owner, String title, String description, int isPrivate, long createdAt) {
            this.id = id;
            this.owner = owner;
            this.title = title;
            this.description = description;
            this.isPrivate = isPrivate;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
        }
    }

    static final class Section {
        final int id;
        final int noteId;
        String title;
        int order;
        final boolean uncategorised;
        final long createdAt;
        /** The drops filed here, in order of filing. */
        final List<Fav> favs = new ArrayList<Fav>();

        Section(int id, int noteId, String title, int order, boolean uncategorised, long createdAt) {
            this.id = id;
            this.noteId = noteId;
            this.title = title;
            this.order = order;
            this.uncategorised = uncategorised;
            this.createdAt = createdAt;
        }
    }

    /** A drop filed in a chapter. */
    static final class Fav {
        /** Order of filing; the paging key of chapter lists and what "new" is measured by. */
        final int seq;
        final int postId;
        final int by;
        final long createdAt;

        Fav(int seq, int postId, int by, long createdAt) {
            this.seq = seq;
            this.postId = postId;
            this.by = by;
            this.createdAt = createdAt;
        }
    }

    static final class NoteFollow {
        final int seq;
        final int userId;
        final long createdAt;
        /** The last filing before the follow: what was filed up to it is not new to the follower. */
        final int baseline;

        NoteFollow(int seq, int userId, long createdAt, int baseline) {
            this.seq = seq;
            this.userId = userId;
            this.createdAt = createdAt;
            this.baseline = baseline;
        }
    }

    static final class NoteComment {
        final int id;
        final int noteId;
        final int userId;
        final String text;
        /** The voice file (a path on www.voiceapp.example), or null. */
        final String audioPath;
        final float duration;
        /** The user replied to, or 0. */
        final int replyTo;
        final String source;
        final long createdAt;

        NoteComment(int id, int noteId, int userId, String text, String audioPath, float duration, int replyTo,
                String source, long createdAt) {
            this.id = id;
            this.noteId = noteId;
            this.userId = userId;
            this.text = text;
            this.audioPath = audioPath;
            this.duration = duration;
            this.replyTo = replyTo;
            this.source = source;
            this.createdAt = createdAt;
        }
    }

    private NotesServer mServer;
    private Store mStore;
    private final Map<Integer, Notebook> mNotes = new LinkedHashMap<Integer, Notebook>();
    private final Map<Integer, Section> mSections = new HashMap<Integer, Section>();
    private final Map<Integer, NoteComment> mComments = new LinkedHashMap<Integer, NoteComment>();
    /** The last filing a user has seen in a chapter (by opening it), by user and chapter. */
    private final Map<Long, Integer> mSeen = new HashMap<Long, Integer>();
    private int mNextNoteId = 1;
    private int mNextSectionId = 1;
    private int mNextFavSeq = 1;
    private int mNextFollowSeq = 1;
    private int mNextCommentId = 1;

    @Override
    public void register(NotesServer server) {
        mServer = server;
        mStore = server.store;

        server.api("GET", "note/hot", this::hot);
        server.api("GET", "note/following", this::following);
        server.api("GET", "note/user", c -> userNotes(c, c.caller().id));
        server.api("GET", "note/user/*", c -> {
            c.caller();
            return userNotes(c, c.store.requireUser(c.intArg(0)).id);
        });
        server.api("GET", "note/bydrop/*", this::byDrop);
        server.api("GET", "note/show/*", c -> {
            int viewer = c.caller().id;
            return Reply.item(noteJson(visibleNote(c.intArg(0), viewer), viewer, false));
        });
        server.api("GET", "note/likes/*", this::related);
        server.api("GET", "note/followers/*", this::followers);
        server.api("POST", "note/create", this::create);
        server.api("POST", "note/update/*", this::update);
        server.api("GET", "note/destroy/*", this::destroy);
        server.api("POST", "note/follow/create", c -> follow(c, true));
        server.api("POST", "note/follow/destroy", c -> follow(c, false));
        server.api("POST", "note/share", this::share);

        server.api("GET", "note/section/show/*", this::sections);
        server.api("POST", "note/section/create", this::createSection);
        server.api("POST", "note/section/update/*", this::updateSection);
        server.api("GET", "note/section/destroy/*", this::destroySection);
        server.api("GET", "note/section/drops/*", this::sectionDrops);

        server.api("POST", "note/fav/create", c -> fav(c, true));
        server.api("POST", "note/fav/destroy", c -> fav(c, false));
        server.api("GET", "note/fav/search", this::searchFavs);

        server.api("GET", "note/reply/list/*", this::comments);
        server.api("POST", "note/reply/create", this::createComment);
        server.api("GET", "note/reply/destroy/*", this::destroyComment);

        // The profile shows notes_publish_count (the public notebooks, which others can list).
        mStore.registerCount(Store.NOTES_COUNT, userId -> countNotes(userId, false));
        mStore.registerCount(Store.NOTES_PUBLISH_COUNT, userId -> countNotes(userId, true));
    }

    /*
     * For the drops part
     */

    /** In how many of the notebooks the viewer may see the drop is filed. */
    public int notesCountOf(int postId, int viewerId) {
        synchronized (mStore) {
            return notebooksWith(postId, viewerId).size();
        }
    }

    /** The drop was destroyed: it leaves every chapter it was filed in. */
    public void dropDeleted(int postId) {
        synchronized (mStore) {
            for (Notebook n : mNotes.values()) {
                boolean changed = false;
                for (Section s : n.sections) {
                    changed |= s.favs.removeIf(f -> f.postId == postId);
                }
                if (changed) {
                    n.updatedAt = Store.now();
                }
            }
        }
    }

    /** The notebook as model/Note reads it (e.g. in a drop's data.note), or null when the viewer may not see it. */
    public JsonObject noteJson(int noteId, int viewerId) {
        synchronized (mStore) {
            Notebook n = mNotes.get(noteId);
            return n == null || !visible(n, viewerId) ? null : noteJson(n, viewerId, false);
        }
    }

    /*
     * Lookups
     */

    private DropsApi drops() {
        DropsApi d = mServer.part(DropsApi.class);
        if (d == null) {
            throw new IllegalStateException("the drops part is not loaded");
        }
        return d;
    }

    private static boolean visible(Notebook n, int viewerId) {
        return n.isPrivate == 0 || n.owner == viewerId;
    }

    /** The notebook, which the viewer must be allowed to see; 404 otherwise. */
    private Notebook visibleNote(int id, int viewerId) {
        Notebook n = mNotes.get(id);
        if (n == null || !visible(n, viewerId)) {
            throw ApiError.notFound("no such notebook: " + id);
        }
        return n;
    }

    /** The notebook, which must be the caller's; 404 or 403 otherwise. */
    private Notebook ownNote(int id, int userId) {
        Notebook n = visibleNote(id, userId);
        if (n.owner != userId) {
            throw new ApiError(403, 40300, "this notebook is not yours");
        }
        return n;
    }

    private Section visibleSection(int id, int viewerId) {
        Section s = mSections.get(id);
        if (s == null || !visible(mNotes.get(s.noteId), viewerId)) {
            throw ApiError.notFound("no such chapter: " + id);
        }
        return s;
    }

    private Section ownSection(int id, int userId) {
        Section s = visibleSection(id, userId);
        if (mNotes.get(s.noteId).owner != userId) {
            throw new ApiError(403, 40300, "this chapter is not in your notebook");
        }
        return s;
    }

    /** The notebooks the drop is filed in that the viewer may see. */
    private List<Notebook> notebooksWith(int postId, int viewerId) {
        List<Notebook> out = new ArrayList<Notebook>();
        for (Notebook n : mNotes.values()) {
            if (visible(n, viewerId) && latestFiling(n, postId) > 0) {
                out.add(n);
            }
        }
        return out;
    }

    /** The seq of the latest filing of the drop in the notebook, 0 when it is not there. */
    private static int latestFiling(Notebook n, int postId) {
        int seq = 0;
        for (Section s : n.sections) {
            for (Fav f : s.favs) {
                if (f.postId == postId) {
                    seq = Math.max(seq, f.seq);
                }
            }
        }
        return seq;
    }

    private List<NoteComment> commentsOf(Notebook n) {
        List<NoteComment> out = new ArrayList<NoteComment>();
        for (NoteComment cm : mComments.values()) {
            if (cm.noteId == n.id) {
                out.add(cm);
            }
        }
        return out;
    }

    private static int postsCount(Notebook n) {
        int count = 0;
        for (Section s : n.sections) {
            count += s.favs.size();
        }
        return count;
    }

    private int countNotes(int userId, boolean publicOnly) {
        int count = 0;
        for (Notebook n : mNotes.values()) {
            if (n.owner == userId && (!publicOnly || n.isPrivate == 0)) {
                count++;
            }
        }
        return count;
    }

    /** The chapters in their order: by order, the uncategorised one (999) last. */
    private static List<Section> ordered(Notebook n) {
        List<Section> out = new ArrayList<Section>(n.sections);
        out.sort(Comparator.<Section>comparingInt(s -> s.order).thenComparingInt(s -> s.id));
        return out;
    }

    private static long seenKey(int userId, int sectionId) {
        return ((long) userId << 32) | (sectionId & 0xffffffffL);
    }

    /**
     * How many drops were filed in the chapter, by someone else, since the viewer last opened it
     * (or since they followed the notebook); 0 for a viewer who does not follow it.
     */
    private int newCount(Notebook n, Section s, int viewerId) {
        NoteFollow follow = n.followers.get(viewerId);
        if (follow == null) {
            return 0;
        }
        Integer seen = mSeen.get(seenKey(viewerId, s.id));
        int since = Math.max(follow.baseline, seen == null ? 0 : seen);
        int count = 0;
        for (Fav f : s.favs) {
            if (f.seq > since && f.by != viewerId) {
                count++;
            }
        }
        return count;
    }

    /*
     * Rendering
     */

    /** A notebook as model/Note reads it; withSections adds its chapters as "sections" (as pushes carry them). */
    private JsonObject noteJson(Notebook n, int viewerId, boolean withSections) {
        JsonObject o = new JsonObject();
        o.addProperty("note_id", n.id);
        o.addProperty("user_id", n.owner);
        o.add("user", mStore.userJson(n.owner, viewerId));
        o.addProperty("title", n.title);
        o.addProperty("description", n.description);
        o.addProperty("is_private", n.isPrivate);
        o.addProperty("posts_count", postsCount(n));
        o.addProperty("sections_count", n.sections.size());
        o.addProperty("followers_count", n.followers.size());
        o.addProperty("comments_count", commentsOf(n).size());
        int newCount = 0;
        for (Section s : n.sections) {
            newCount += newCount(n, s, viewerId);
        }
        o.addProperty("new_count", newCount);
        o.addProperty("created_at", n.createdAt);
        o.addProperty("updated_at", n.updatedAt);
        if (withSections) {
            JsonArray sections = new JsonArray();
            for (Section s : ordered(n)) {
                sections.add(chapterJson(s, viewerId));
            }
            o.add("sections", sections);
        }
        return o;
    }

    /** A chapter as model/Chapter reads it. */
    private JsonObject chapterJson(Section s, int viewerId) {
        JsonObject o = new JsonObject();
        o.addProperty("section_id", s.id);
        o.addProperty("note_id", s.noteId);
        o.addProperty("order", s.order);
        o.addProperty("title", s.title);
        o.addProperty("posts_count", s.favs.size());
        o.addProperty("new_count", newCount(mNotes.get(s.noteId), s, viewerId));
        o.addProperty("created_at", s.createdAt);
        return o;
    }

    /** A notebook comment as model/Comment reads it. */
    private JsonObject commentJson(NoteComment cm, int viewerId) {
        JsonObject o = new JsonObject();
        o.addProperty("comment_id", cm.id);
        o.addProperty("note_id", cm.noteId);
        o.addProperty("regarding_post_id", 0);
        o.add("user", mStore.userJson(cm.userId, viewerId));
        JsonObject data = new JsonObject();
        data.addProperty("text", cm.text);
        if (cm.audioPath != null) {
            JsonObject audio = new JsonObject();
            audio.addProperty("duration", cm.duration);
            audio.addProperty("original", cm.audioPath);
            data.add("audio", audio);
        }
        Store.Account replyTo = cm.replyTo == 0 ? null : mStore.user(cm.replyTo);
        if (replyTo != null) {
            JsonObject r = new JsonObject();
            r.addProperty("id", replyTo.id);
            r.addProperty("screen_name", replyTo.screenName);
            data.add("reply_to", r);
        }
        o.add("data", data);
        o.addProperty("source", cm.source);
        o.addProperty("created_at", cm.createdAt);
        return o;
    }

    /*
     * Notebook lists
     */

    /**
     * GET note/hot[?title=key]: the public notebooks (whose title contains the key), most followed
     * first, then most drops, most comments, latest change; paged by offset.
     */
    private Reply hot(Call c) {
        int viewer = c.caller().id;
        String key = c.param("title", "").trim();
        List<Notebook> found = new ArrayList<Notebook>();
        for (Notebook n : mNotes.values()) {
            if (n.isPrivate == 0 && (key.isEmpty() || Store.containsIgnoreCase(n.title, key))) {
                found.add(n);
            }
        }
        found.sort(Comparator.<Notebook>comparingInt(n -> n.followers.size())
                .thenComparingInt(NotebookApi::postsCount)
                .thenComparingInt(n -> commentsOf(n).size())
                .thenComparingLong(n -> n.updatedAt)
                .thenComparingInt(n -> n.id).reversed());
        return Reply.offsetPage(c, found, n -> noteJson(n, viewer, false));
    }

    /** GET note/following: the notebooks the caller follows (that they may still see), latest follow first. */
    private Reply following(Call c) {
        int viewer = c.caller().id;
        List<Notebook> found = new ArrayList<Notebook>();
        for (Notebook n : mNotes.values()) {
            if (n.followers.containsKey(viewer) && visible(n, viewer)) {
                found.add(n);
            }
        }
        return Reply.timePage(c, found, n -> n.followers.get(viewer).seq, n -> noteJson(n, viewer, false));
    }

    /** GET note/user, note/user/<user_id>: a user's notebooks (private ones for the owner only), newest first. */
    private Reply userNotes(Call c, int userId) {
        int viewer = c.caller().id;
        List<Notebook> found = new ArrayList<Notebook>();
        for (Notebook n : mNotes.values()) {
            if (n.owner == userId && visible(n, viewer)) {
                found.add(n);
            }
        }
        return Reply.timePage(c, found, n -> n.id, n -> noteJson(n, viewer, false));
    }

    /** GET note/bydrop/<post_id>: the notebooks the drop is filed in, latest filing first. */
    private Reply byDrop(Call c) {
        int viewer = c.caller().id;
        int postId = c.intArg(0);
        if (drops().ownerOf(postId) == null) {
            throw ApiError.notFound("no such drop: " + postId);
        }
        return Reply.timePage(c, notebooksWith(postId, viewer), n -> latestFiling(n, postId),
                n -> noteJson(n, viewer, false));
    }

    /**
     * GET note/likes/<id>: the public notebooks related to this one: by the followers they share,
     * the drops filed in both and the words their titles share (a notebook with none of these is
     * left out), most related first; paged by offset.
     */
    private Reply related(Call c) {
        int viewer = c.caller().id;
        Notebook base = visibleNote(c.intArg(0), viewer);
        Set<Integer> baseDrops = dropIds(base);
        Set<String> baseWords = words(base.title);
        Map<Notebook, Integer> scores = new HashMap<Notebook, Integer>();
        List<Notebook> found = new ArrayList<Notebook>();
        for (Notebook n : mNotes.values()) {
            if (n == base || n.isPrivate != 0) {
                continue;
            }
            int score = 0;
            for (int f : n.followers.keySet()) {
                if (base.followers.containsKey(f)) {
                    score++;
                }
            }
            for (int p : dropIds(n)) {
                if (baseDrops.contains(p)) {
                    score++;
                }
            }
            for (String w : words(n.title)) {
                if (baseWords.contains(w)) {
                    score++;
                }
            }
            if (score > 0) {
                scores.put(n, score);
                found.add(n);
            }
        }
        found.sort(Comparator.<Notebook>comparingInt(scores::get)
                .thenComparingInt(n -> n.followers.size())
                .thenComparingInt(n -> n.id).reversed());
        return Reply.offsetPage(c, found, n -> noteJson(n, viewer, false));
    }

    private static Set<Integer> dropIds(Notebook n) {
        Set<Integer> out = new HashSet<Integer>();
        for (Section s : n.sections) {
            for (Fav f : s.favs) {
                out.add(f.postId);
            }
        }
        return out;
    }

    /** The words of a title: runs of letters and digits (two or more), and pairs of adjacent Chinese characters. */
    private static Set<String> words(String title) {
        Set<String> out = new HashSet<String>();
        String text = title.toLowerCase(Locale.ROOT);
        StringBuilder word = new StringBuilder();
        char prevHan = 0;
        for (int i = 0; i <= text.length(); i++) {
            char ch = i < text.length() ? text.charAt(i) : ' ';
            boolean han = Character.UnicodeScript.of(ch) == Character.UnicodeScript.HAN;
            if (!han && Character.isLetterOrDigit(ch)) {
                word.append(ch);
                prevHan = 0;
                continue;
            }
            if (word.length() >= 2) {
                out.add(word.toString());
            }
            word.setLength(0);
            if (han) {
                if (prevHan != 0) {
                    out.add("" + prevHan + ch);
                }
                prevHan = ch;
            } else {
                prevHan = 0;
            }
        }
        return out;
    }

    /** GET note/followers/<id>: the notebook's followers (model/User), latest first. */
    private Reply followers(Call c) {
        int viewer = c.caller().id;
        Notebook n = visibleNote(c.intArg(0), viewer);
        return Reply.timePage(c, n.followers.values(), f -> f.seq, f -> mStore.userJson(f.userId, viewer));
    }

    /*
     * Notebooks
     */

    /** is_private as sent ("1" private, "0" public), else def. */
    private static int privacy(Call c, int def) {
        return c.has("is_private") ? (c.intParam("is_private", def) != 0 ? 1 : 0) : def;
    }

    /** A title sent for a notebook or chapter: trimmed, not empty. */
    private static String title(Call c) {
        String title = c.require("title").trim();
        if (title.isEmpty()) {
            throw ApiError.badRequest("missing field: title");
        }
        return title;
    }

    /**
     * POST note/create: title, description, is_private, and sections, the titles of its first
     * chapters separated by commas; the uncategorised chapter is added after them. Answers
     * {"item": note}.
     */
    private Reply create(Call c) {
        Store.Account me = c.caller();
        String title = title(c);
        long now = Store.now();
        Notebook n = new Notebook(mNextNoteId++, me.id, title, c.param("description", ""), privacy(c, 0), now);
        mNotes.put(n.id, n);
        for (String t : c.param("sections", "").split(",")) {
            t = t.trim();
            if (!t.isEmpty() && !t.equals(UNCATEGORISED_TITLE)) {
                addSection(n, t, Integer.MAX_VALUE, false);
            }
        }
        addSection(n, UNCATEGORISED_TITLE, UNCATEGORISED_ORDER, true);
        return Reply.item(noteJson(n, me.id, false));
    }

    /** POST note/update/<id>: title, description, is_private; what is not sent stays. Answers {"item": note}. */
    private Reply update(Call c) {
        Store.Account me = c.caller();
        Notebook n = ownNote(c.intArg(0), me.id);
        if (c.has("title")) {
            n.title = title(c);
        }
        if (c.has("description")) {
            n.description = c.param("description");
        }
        n.isPrivate = privacy(c, n.isPrivate);
        n.updatedAt = Store.now();
        return Reply.item(noteJson(n, me.id, false));
    }

    /** GET note/destroy/<id>: the notebook goes with its chapters, filings, followers and comments. */
    private Reply destroy(Call c) {
        Store.Account me = c.caller();
        Notebook n = ownNote(c.intArg(0), me.id);
        for (Section s : n.sections) {
            removeSectionRecords(s);
        }
        mComments.values().removeIf(cm -> cm.noteId == n.id);
        mNotes.remove(n.id);
        return Reply.ok();
    }

    /**
     * POST note/follow/create, note/follow/destroy: id, the notebook. Following makes a push of
     * type 4 (COLLECTOR) for the owner; one's own notebook cannot be followed.
     */
    private Reply follow(Call c, boolean create) {
        Store.Account me = c.caller();
        int id = c.requireInt("id");
        if (!create) {
            Notebook n = mNotes.get(id);
            if (n == null) {
                throw ApiError.notFound("no such notebook: " + id);
            }
            n.followers.remove(me.id);
            return Reply.ok();
        }
        Notebook n = visibleNote(id, me.id);
        if (n.owner == me.id) {
            throw new ApiError(400, 40010, "you cannot follow your own notebook");
        }
        if (!n.followers.containsKey(me.id)) {
            n.followers.put(me.id, new NoteFollow(mNextFollowSeq++, me.id, Store.now(), mNextFavSeq - 1));
            mStore.addPush(n.owner, Store.PUSH_COLLECTOR, me.id, noteJson(n, n.owner, true));
        }
        return Reply.ok();
    }

    /**
     * POST note/share: id, the notebook the caller has just shared (the app sends the text out
     * itself). Each of the caller's followers gets a push of type 6 (NOTE_SHARE) about it, unless
     * it is private.
     */
    private Reply share(Call c) {
        Store.Account me = c.caller();
        Notebook n = visibleNote(c.requireInt("id"), me.id);
        if (n.isPrivate == 0) {
            for (int follower : mStore.followerIds(me.id)) {
                mStore.addPush(follower, Store.PUSH_NOTE_SHARE, me.id, noteJson(n, follower, true));
            }
        }
        return Reply.ok();
    }

    /*
     * Chapters
     */

    /**
     * Adds a chapter at position (among the chapters other than the uncategorised one; past the
     * end appends), or the uncategorised chapter.
     */
    private Section addSection(Notebook n, String title, int position, boolean uncategorised) {
        Section s = new Section(mNextSectionId++, n.id, title, uncategorised ? UNCATEGORISED_ORDER : 0,
                uncategorised, Store.now());
        n.sections.add(s);
        mSections.put(s.id, s);
        if (!uncategorised) {
            place(n, s, position);
        }
        n.updatedAt = Store.now();
        return s;
    }

    /**
     * Puts the chapter at position among the notebook's chapters other than the uncategorised
     * one (clamped to them) and numbers those 0, 1, 2...
     */
    private static void place(Notebook n, Section s, int position) {
        List<Section> list = new ArrayList<Section>();
        for (Section x : ordered(n)) {
            if (!x.uncategorised && x != s) {
                list.add(x);
            }
        }
        if (s != null) {
            list.add(Math.max(0, Math.min(position, list.size())), s);
        }
        for (int i = 0; i < list.size(); i++) {
            list.get(i).order = i;
        }
    }

    private void removeSectionRecords(Section s) {
        mSections.remove(s.id);
        mSeen.keySet().removeIf(k -> (int) (k & 0xffffffffL) == s.id);
    }

    private static Section uncategorised(Notebook n) {
        for (Section s : n.sections) {
            if (s.uncategorised) {
                return s;
            }
        }
        throw new IllegalStateException("notebook " + n.id + " has no uncategorised chapter");
    }

    /** GET note/section/show/<note_id>: the notebook's chapters in order, whole, with new_count for the caller. */
    private Reply sections(Call c) {
        int viewer = c.caller().id;
        Notebook n = visibleNote(c.intArg(0), viewer);
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (Section s : ordered(n)) {
            items.add(chapterJson(s, viewer));
        }
        return Reply.whole(items);
    }

    private static void refuseReservedTitle(String title) {
        if (title.equals(UNCATEGORISED_TITLE)) {
            throw new ApiError(400, 40011, "this chapter title is reserved");
        }
    }

    /**
     * POST note/section/create: note_id, title, and order, its position (0 first; without it,
     * after the others). Answers {"item": chapter}.
     */
    private Reply createSection(Call c) {
        Store.Account me = c.caller();
        Notebook n = ownNote(c.requireInt("note_id"), me.id);
        String title = title(c);
        refuseReservedTitle(title);
        Section s = addSection(n, title, c.intParam("order", Integer.MAX_VALUE), false);
        return Reply.item(chapterJson(s, me.id));
    }

    /**
     * POST note/section/update/<id>: title and/or order (its new position, 0 first). The
     * uncategorised chapter keeps its title and stays last. Answers {"item": chapter}.
     */
    private Reply updateSection(Call c) {
        Store.Account me = c.caller();
        Section s = ownSection(c.intArg(0), me.id);
        Notebook n = mNotes.get(s.noteId);
        if (s.uncategorised) {
            if (c.has("title") && !title(c).equals(s.title)) {
                throw new ApiError(400, 40012, "the uncategorised chapter cannot be renamed");
            }
            return Reply.item(chapterJson(s, me.id));
        }
        if (c.has("title")) {
            String title = title(c);
            refuseReservedTitle(title);
            s.title = title;
        }
        if (c.has("order")) {
            place(n, s, c.intParam("order", s.order));
        }
        n.updatedAt = Store.now();
        return Reply.item(chapterJson(s, me.id));
    }

    /**
     * GET note/section/destroy/<id>[?keep=1]: deletes the chapter; with keep=1 its drops move to
     * the uncategorised chapter, else they leave the notebook. The uncategorised chapter is
     * refused.
     */
    private Reply destroySection(Call c) {
        Store.Account me = c.caller();
        Section s = ownSection(c.intArg(0), me.id);
        if (s.uncategorised) {
            throw new ApiError(400, 40013, "the uncategorised chapter cannot be deleted");
        }
        Notebook n = mNotes.get(s.noteId);
        if (c.intParam("keep", 0) == 1) {
            Section target = uncategorised(n);
            for (Fav f : s.favs) {
                if (!contains(target, f.postId)) {
                    target.favs.add(f);
                }
            }
            target.favs.sort(Comparator.comparingInt(f -> f.seq));
        }
        n.sections.remove(s);
        removeSectionRecords(s);
        place(n, null, 0);
        n.updatedAt = Store.now();
        return Reply.ok();
    }

    private static boolean contains(Section s, int postId) {
        for (Fav f : s.favs) {
            if (f.postId == postId) {
                return true;
            }
        }
        return false;
    }

    /**
     * GET note/section/drops/<section_id>: the drops filed in the chapter (model/Tweet), latest
     * filing first, paged by time on the filing. Opening it clears its new count for the caller.
     */
    private Reply sectionDrops(Call c) {
        int viewer = c.caller().id;
        Section s = visibleSection(c.intArg(0), viewer);
        DropsApi drops = drops();
        List<Fav> favs = new ArrayList<Fav>();
        for (Fav f : s.favs) {
            if (drops.ownerOf(f.postId) != null) {
                favs.add(f);
            }
        }
        mSeen.put(seenKey(viewer, s.id), mNextFavSeq - 1);
        return Reply.timePage(c, favs, f -> f.seq, f -> drops.dropJson(f.postId, viewer));
    }

    /*
     * Filing
     */

    /**
     * POST note/fav/create, note/fav/destroy: post_id, section_id (a chapter of the caller's
     * notebook). Filing makes a push of type 2 (NOTE_UPDATE) for each follower of the notebook
     * (unless it is private). A drop is filed in a chapter once.
     */
    private Reply fav(Call c, boolean create) {
        Store.Account me = c.caller();
        int postId = c.requireInt("post_id");
        Section s = ownSection(c.requireInt("section_id"), me.id);
        Notebook n = mNotes.get(s.noteId);
        if (create) {
            if (drops().ownerOf(postId) == null) {
                throw ApiError.notFound("no such drop: " + postId);
            }
            if (contains(s, postId)) {
                throw new ApiError(400, 40014, "this drop is already in this chapter");
            }
            s.favs.add(new Fav(mNextFavSeq++, postId, me.id, Store.now()));
            n.updatedAt = Store.now();
            if (n.isPrivate == 0) {
                for (NoteFollow f : n.followers.values()) {
                    mStore.addPush(f.userId, Store.PUSH_NOTE_UPDATE, me.id, noteJson(n, f.userId, true));
                }
            }
        } else {
            if (!s.favs.removeIf(f -> f.postId == postId)) {
                throw ApiError.notFound("drop " + postId + " is not in this chapter");
            }
            n.updatedAt = Store.now();
        }
        return Reply.ok();
    }

    /**
     * GET note/fav/search[?q=key]: the drops filed in the caller's notebooks whose text contains
     * the key (all of them without one), latest filing first.
     */
    private Reply searchFavs(Call c) {
        int viewer = c.caller().id;
        String key = c.param("q", "").trim();
        DropsApi drops = drops();
        Map<Integer, Integer> latest = new LinkedHashMap<Integer, Integer>();
        for (Notebook n : mNotes.values()) {
            if (n.owner != viewer) {
                continue;
            }
            for (Section s : n.sections) {
                for (Fav f : s.favs) {
                    String text = drops.textOf(f.postId);
                    if (text != null && (key.isEmpty() || Store.containsIgnoreCase(text, key))) {
                        latest.merge(f.postId, f.seq, Math::max);
                    }
                }
            }
        }
        return Reply.timePage(c, latest.entrySet(), Map.Entry::getValue,
                e -> drops.dropJson(e.getKey(), viewer));
    }

    /*
     * Comments
     */

    /** GET note/reply/list/<id>: the notebook's comments (model/Comment), newest first, paged by offset. */
    private Reply comments(Call c) {
        int viewer = c.caller().id;
        Notebook n = visibleNote(c.intArg(0), viewer);
        return Reply.timePage(c, commentsOf(n), cm -> cm.id, cm -> commentJson(cm, viewer));
    }

    /**
     * POST note/reply/create, multipart: note_id, content (the text) or an audio file (a voice
     * recording), and reply_to, the user replied to. Answers {"item": comment}.
     */
    private Reply createComment(Call c) {
        Store.Account me = c.caller();
        Notebook n = visibleNote(c.requireInt("note_id"), me.id);
        String text = c.param("content", "");
        Call.Upload audio = c.file("audio");
        String audioPath = null;
        float duration = 0;
        if (audio != null && audio.data.length > 0) {
            audioPath = c.server.files.save(audio, NotesServer.VOICE_HOST, "/uploads/voices");
            duration = DropsApi.durationOf(audio.data);
        } else if (text.trim().isEmpty()) {
            throw ApiError.badRequest("missing field: content");
        }
        int replyTo = 0;
        if (!c.param("reply_to", "").trim().isEmpty()) {
            replyTo = c.store.requireUser(c.intParam("reply_to", 0)).id;
        }
        NoteComment cm = new NoteComment(mNextCommentId++, n.id, me.id, text, audioPath, duration, replyTo,
                sourceName(c.param("source", "")), Store.now());
        mComments.put(cm.id, cm);
        return Reply.item(commentJson(cm, me.id));
    }

    /** The client a call says it comes from, named as the drops part names it (io/PostBody sends 2). */
    private static String sourceName(String source) {
        return source.equals("2") ? "Android App" : source.isEmpty() ? "Web" : source;
    }

    /** GET note/reply/destroy/<comment_id>: by its author or the notebook's owner. */
    private Reply destroyComment(Call c) {
        Store.Account me = c.caller();
        NoteComment cm = mComments.get(c.intArg(0));
        Notebook n = cm == null ? null : mNotes.get(cm.noteId);
        if (n == null || !visible(n, me.id)) {
            throw ApiError.notFound("no such comment: " + c.intArg(0));
        }
        if (cm.userId != me.id && n.owner != me.id) {
            throw new ApiError(403, 40300, "this comment is not yours");
        }
        mComments.remove(cm.id);
        return Reply.ok();
    }
}
