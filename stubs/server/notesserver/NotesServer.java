/*
 * Stand-in for the app's notes server: a small HTTP server (the JDK's com.sun.net.httpserver)
 * that keeps in memory what the app sends and answers from that. The app keeps its own URLs
 * (http://www.notes.example/v2.0/..., http://www.notes.example/... resources and
 * http://www.voiceapp.example/... voice files) and reaches this server as its HTTP proxy, so
 * requests arrive with absolute URIs and are answered by host and path.
 *
 * The calls live in parts, each a class implementing Part that adds its routes to the routing
 * table: AccountApi (accounts, settings) and PeopleApi (profiles, follows, tags, user search,
 * pushes) here, and DropsApi and NotebookApi when their files are present. A GET that no route
 * answers is served from the file store.
 */
package notesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotesServer {

    public static final String NOTES_HOST = "www.notes.example";
    public static final String VOICE_HOST = "www.voiceapp.example";
    /** The path prefix of the versioned API (util/UriUtils.ApiBuilder). */
    public static final String API_ROOT = "/v2.0";

    /** The parts, loaded in this order when their class is present. */
    private static final String[] PARTS = {"notesserver.AccountApi", "notesserver.PeopleApi",
            "notesserver.DropsApi", "notesserver.NotebookApi"};

    /** Answers one call: a Reply, or throws ApiError for a refusal. */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** A part of the server: adds its routes (and count providers, files...) to it. */
    public interface Part {
        void register(NotesServer server);
    }

    private static final class Route {
        final String host;
        final String method;
        final String[] pattern;
        final Handler handler;
        final int literals;

        Route(String host, String method, String path, Handler handler) {
            this.host = host.toLowerCase(Locale.ROOT);
            this.method = method.toUpperCase(Locale.ROOT);
            List<String> segs = new ArrayList<String>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    segs.add(s);
                }
            }
            this.pattern = segs.toArray(new String[0]);
            this.handler = handler;
            int n = 0;
            for (String s : pattern) {
                if (!s.equals("*") && !s.equals("**")) {
                    n++;
                }
            }
            this.literals = n;
        }

        /** What the wildcards matched, or null when the path does not match. */
        List<String> match(List<String> segments) {
            List<String> args = new ArrayList<String>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].equals("**")) {
                    args.add(String.join("/", segments.subList(Math.min(i, segments.size()), segments.size())));
                    return args;
                }
                if (i >= segments.size()) {
                    return null;
                }
                if (pattern[i].equals("*")) {
                    args.add(segments.get(i));
                } else if (!pattern[i].equals(segments.get(i))) {
                    return null;
                }
            }
            return pattern.length == segments.size() ? args : null;
        }
    }

    /** What the server holds; tests may look at it. */
    public final Store store = new Store();
    /** The files the server serves. */
    public final FileStore files = new FileStore();

    private final List<Part> mParts = new ArrayList<Part>();
    private final List<Route> mRoutes = Collections.synchronizedList(new ArrayList<Route>());
    private final HttpServer mHttp;
    private final ExecutorService mExecutor;

    private NotesServer(int port) throws IOException {
        String seed = System.getProperty("notes.seed", "stubs/server/seed.json");
        Path seedPath = Paths.get(seed);
        if (Files.exists(seedPath)) {
            store.loadSeed(seedPath);
        } else {
            System.err.println("notes server: no seed file at " + seedPath.toAbsolutePath());
        }
        for (String name : PARTS) {
            Class<?> cls;
            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                Part part = (Part) cls.getDeclaredConstructor().newInstance();
                mParts.add(part);
                part.register(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load " + name, e);
            }
        }
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "notes-server");
            t.setDaemon(true);
            return t;
        });
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", this::exchange);
        mHttp.start();
    }

    /** The loaded part of that class, or null when it is not there; parts reach each other so. */
    public <T extends Part> T part(Class<T> cls) {
        for (Part p : mParts) {
            if (cls.isInstance(p)) {
                return cls.cast(p);
            }
        }
        return null;
    }

    /** Starts a server on the port (0: any free port) and returns it running. */
    public static NotesServer start(int port) {
        try {
            return new NotesServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    /*
     * Routing table
     */

    /**
     * Adds a route: method ("GET", "POST", or "*" for any), host, and a path pattern whose "*"
     * matches one segment and a final "**" the rest (Call.arg(i) gives what they matched). When
     * several routes match, the one with the most literal segments wins.
     */
    public void route(String host, String method, String pathPattern, Handler handler) {
        mRoutes.add(new Route(host, method, pathPattern, handler));
    }

    /** A route of the versioned API: api("GET", "profile/*", h) answers GET http://www.notes.example/v2.0/profile/7. */
    public void api(String method, String pattern, Handler handler) {
        route(NOTES_HOST, method, API_ROOT + "/" + pattern, handler);
    }

    /** A route of a resource on www.notes.example outside the API root, e.g. res("GET", "avatar/*", h). */
    public void res(String method, String pattern, Handler handler) {
        route(NOTES_HOST, method, "/" + pattern, handler);
    }

    /*
     * Dispatch
     */

    private void exchange(HttpExchange ex) {
        Reply reply;
        try {
            Call call = new Call(this, ex);
            synchronized (store) {
                reply = dispatch(call);
            }
        } catch (ApiError e) {
            reply = Reply.error(e);
        } catch (Throwable t) {
            t.printStackTrace();
            reply = Reply.error(500, 50000, "server error: " + t);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** Answers a call from the routing table, else from the file store. */
    public Reply dispatch(Call call) {
        Route best = null;
        List<String> bestArgs = null;
        boolean pathKnown = false;
        synchronized (mRoutes) {
            for (Route r : mRoutes) {
                if (!r.host.equals(call.host)) {
                    continue;
                }
                List<String> args = r.match(call.segments);
                if (args == null) {
                    continue;
                }
                pathKnown = true;
                if (!r.method.equals("*") && !r.method.equals(call.method)) {
                    continue;
                }
                if (best == null || r.literals > best.literals) {
                    best = r;
                    bestArgs = args;
                }
            }
        }
        if (best != null) {
            call.setArgs(bestArgs);
            try {
                Reply reply = best.handler.handle(call);
                return reply != null ? reply : Reply.ok();
            } catch (ApiError e) {
                return Reply.error(e);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (call.method.equals("GET")) {
            FileStore.Stored f = files.get(call.host, call.path);
            if (f != null) {
                return Reply.bytes(f.contentType, f.data);
            }
        }
        if (pathKnown) {
            return Reply.error(405, 40500, call.method + " not allowed on " + call.path);
        }
        return Reply.error(404, 40400, "not found: " + call.host + call.path);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        NotesServer server = start(port);
        System.out.println("notes server listening on port " + server.port());
        Thread.currentThread().join();
    }
}
