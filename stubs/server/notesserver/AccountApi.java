/*
 * Stand-in for the app's notes server: the account calls. Registering (by mail, or from an SNS
 * sign-in, which binds that SNS account), logging in by password or by a bound SNS account,
 * resetting a forgotten password, changing the password, the SNS bindings of the settings screen,
 * feedback, and the latest version for the update check.
 */
package notesserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class AccountApi implements NotesServer.Part {

    @Override
    public void register(NotesServer server) {
        server.api("POST", "auth/register", this::register);
        server.api("POST", "auth/login", this::login);
        server.api("POST", "auth/oauth", this::oauth);
        server.api("POST", "auth/reset", this::reset);
        server.api("POST", "password/edit", this::editPassword);
        server.api("GET", "setting/oauth", this::snsList);
        server.api("POST", "setting/oauth/create", this::snsBind);
        server.api("*", "setting/oauth/destroy/*", this::snsUnbind);
        server.api("POST", "setting/feedback", this::feedback);
        server.res("GET", "versions/latest", c -> Reply.item(c.store.version()));
    }

    /** {"access_token": ..., "user_id": ...} for a new token of the account. */
    private static Reply tokenReply(Store store, Store.Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", store.newToken(a));
        o.addProperty("user_id", a.id);
        return Reply.json(o);
    }

    /**
     * The SnsToken a call sends (PostBody.fromObject leaves out null and empty fields), or null
     * when it sends no oauth_uid and oauth_platform.
     */
    static JsonObject snsToken(Call c) {
        if (!c.has("oauth_uid") || !c.has("oauth_platform")) {
            return null;
        }
        JsonObject t = new JsonObject();
        for (String f : Store.SNS_STRING_FIELDS) {
            t.addProperty(f, c.param(f, ""));
        }
        t.addProperty("oauth_platform", c.requireInt("oauth_platform"));
        t.addProperty("gender", c.intParam("gender", 0));
        t.addProperty("oauth_expires_in", c.longParam("oauth_expires_in", 0));
        if (t.get("oauth_uid").getAsString().isEmpty()) {
            throw ApiError.badRequest("missing field: oauth_uid");
        }
        return t;
    }

    /** POST auth/register: username, password, optional email, optional SnsToken fields. */
    private Reply register(Call c) {
        String username = c.require("username");
        String password = c.require("password");
        JsonObject sns = snsToken(c);
        if (sns != null && c.store.bySns(sns.get("oauth_platform").getAsInt(),
                sns.get("oauth_uid").getAsString()) != null) {
            throw new ApiError(400, 40003, "this SNS account is already bound to another user");
        }
        Store.Account a = c.store.createAccount(username, password);
        a.email = c.param("email", "");
        if (sns != null) {
            c.store.bindSns(a, sns);
            if (!sns.get("nickname").getAsString().isEmpty()) {
                a.screenName = sns.get("nickname").getAsString();
            }
            a.gender = sns.get("gender").getAsInt();
        }
        a.lastLoginAt = Store.now();
        return tokenReply(c.store, a);
    }

    /** POST auth/login: username, password. */
    private Reply login(Call c) {
        Store.Account a = c.store.findByLogin(c.param("username", ""));
        if (a == null || !a.password.equals(c.param("password", ""))) {
            return Reply.error(403, 40300, "wrong username or password");
        }
        a.lastLoginAt = Store.now();
        return tokenReply(c.store, a);
    }

    /** POST auth/oauth: oauth_uid, oauth_platform. An unbound one answers 200 with err_code 40403. */
    private Reply oauth(Call c) {
        Store.Account a = c.store.bySns(c.requireInt("oauth_platform"), c.require("oauth_uid"));
        if (a == null) {
            return Reply.json(Reply.errorJson(40403, "this SNS account is not bound to any user"));
        }
        a.lastLoginAt = Store.now();
        return tokenReply(c.store, a);
    }

    /**
     * POST auth/reset: password, with oauth_uid+oauth_platform of a bound SNS account or the
     * username+email of the account. Answers {"login_name": ...}.
     */
    private Reply reset(Call c) {
        String password = c.require("password");
        Store.Account a;
        if (c.has("oauth_uid") && c.has("oauth_platform")) {
            a = c.store.bySns(c.requireInt("oauth_platform"), c.require("oauth_uid"));
        } else {
            a = c.store.findByLogin(c.require("username"));
            String email = c.param("email", "");
            if (a != null && (a.email.isEmpty() || !a.email.equalsIgnoreCase(email.trim()))) {
                a = null;
            }
        }
        if (a == null) {
            throw new ApiError(404, 40401, "no account matches what you gave");
        }
        a.password = password;
        JsonObject o = new JsonObject();
        o.addProperty("login_name", a.login);
        return Reply.json(o);
    }

    /** POST password/edit: old_password, password, password_confirmation. */
    private Reply editPassword(Call c) {
        Store.Account a = c.caller();
        if (!a.password.equals(c.param("old_password", ""))) {
            return Reply.error(403, 40301, "the old password is wrong");
        }
        String password = c.require("password");
        if (c.has("password_confirmation") && !password.equals(c.param("password_confirmation"))) {
            throw new ApiError(400, 40004, "the two new passwords differ");
        }
        a.password = password;
        return Reply.ok();
    }

    /** GET setting/oauth: the caller's SNS bindings as model/SnsTokens. */
    private Reply snsList(Call c) {
        Store.Account a = c.caller();
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject t : a.sns.values()) {
            items.add(t.deepCopy());
        }
        return Reply.whole(items);
    }

    /** POST setting/oauth/create: the SnsToken fields. */
    private Reply snsBind(Call c) {
        Store.Account a = c.caller();
        JsonObject t = snsToken(c);
        if (t == null) {
            throw ApiError.badRequest("missing field: oauth_uid, oauth_platform");
        }
        c.store.bindSns(a, t);
        return Reply.item(t.deepCopy());
    }

    /** GET setting/oauth/destroy/<platform>. */
    private Reply snsUnbind(Call c) {
        Store.Account a = c.caller();
        c.store.unbindSns(a, c.intArg(0));
        return Reply.ok();
    }

    /** POST setting/feedback: content. */
    private Reply feedback(Call c) {
        Store.Account a = c.caller();
        c.store.addFeedback(a.id, c.require("content"));
        return Reply.ok();
    }
}
