// A replacement for the app's REST backend, for tests and local runs: the endpoints.
package com.elsanor.stubs.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elsanor.stubs.backend.Render.Entry;
import com.elsanor.stubs.backend.Render.Side;
import com.elsanor.stubs.backend.Store.Activity;
import com.elsanor.stubs.backend.Store.Comment;
import com.elsanor.stubs.backend.Store.Content;
import com.elsanor.stubs.backend.Store.Element;
import com.elsanor.stubs.backend.Store.Image;
import com.elsanor.stubs.backend.Store.Invite;
import com.elsanor.stubs.backend.Store.Session;
import com.elsanor.stubs.backend.Store.Space;
import com.elsanor.stubs.backend.Store.Story;
import com.elsanor.stubs.backend.Store.User;

/** The endpoints that the app calls: v1 ones under /legacy/api/v1, v2 ones at the root. */
final class Routes {

    /** An error answer. A 401 without a message is the bare one that logs the app out. */
    @SuppressWarnings("serial")
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Req {
        String method, token;
        Map<String, String> query;
        JSONObject body;
        final List<String> params = new ArrayList<>();
        User me;

        String p(int n) {
            return params.get(n);
        }

        String q(String key) {
            return query.getOrDefault(key, "");
        }
    }

    interface Handler {
        JSONObject handle(Req r) throws JSONException;
    }

    private static final class Route {
        String method;
        String[] segments;
        boolean open;
        Handler handler;
    }

    /** The notification settings by group: the title, then key and description pairs. */
    private static final String[][] NOTIFICATIONS = {
        {"Activity", "new_follower", "Someone follows you", "new_comment_on_your_story", "Comments on your stories",
            "recommended_my_story", "Someone likes your story", "reposted_my_story", "Someone reposts your story",
            "at_mention_in_comment", "Someone mentions you", "favorited_your_comment", "Someone likes your comment"},
        {"Spaces", "space_invite", "Invitations to spaces", "new_story_in_space", "New stories in your spaces"},
    };

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{3,30}$");
    private static final Pattern TOKENS = Pattern.compile("@([A-Za-z0-9_]+)|#([A-Za-z0-9_]+)|(https?://\\S+)");
    private static final int PAGE = 20;

    private final Store st;
    private final Render render;
    private final String base;
    private final UploadServer uploads;
    private final List<Route> v1 = new ArrayList<>();
    private final List<Route> v2 = new ArrayList<>();

    Routes(Store st, String base, UploadServer uploads) {
        this.st = st;
        this.base = base;
        this.uploads = uploads;
        this.render = new Render(st, base);
        sessionRoutes();
        userRoutes();
        storyRoutes();
        spaceRoutes();
    }

    private void on(List<Route> table, String method, String path, boolean open, Handler h) {
        Route r = new Route();
        r.method = method;
        r.segments = path.substring(1).split("/");
        r.open = open;
        r.handler = h;
        table.add(r);
    }

    private void on(List<Route> table, String method, String path, Handler h) {
        on(table, method, path, false, h);
    }

    /** Runs the matching route with the most literal segments, after checking the token. */
    JSONObject dispatch(Req r, boolean legacy, String path) throws JSONException {
        String[] parts = path.substring(1).split("/", -1);
        Route best = null;
        int bestLiterals = -1;
        for (Route route : legacy ? v1 : v2) {
            int literals = 0;
            boolean match = route.method.equals(r.method) && route.segments.length == parts.length;
            for (int n = 0; match && n < parts.length; n++) {
                boolean wild = route.segments[n].equals("{}");
                match = wild ? !parts[n].isEmpty() : route.segments[n].equals(parts[n]);
                literals += wild ? 0 : 1;
            }
            if (match && literals > bestLiterals) {
                best = route;
                bestLiterals = literals;
            }
        }
        need(best != null, 404, "No such endpoint: " + r.method + " " + (legacy ? "/legacy/api/v1" : "") + path);
        for (int n = 0; n < parts.length; n++) {
            if (best.segments[n].equals("{}")) {
                r.params.add(UploadServer.decode(parts[n]));
            }
        }
        Session s = r.token == null ? null : st.sessions.get(r.token);
        r.me = s == null ? null : st.users.get(s.userId);
        if (r.me == null && !best.open) {
            throw new Fail(401, null);
        }
        return best.handler.handle(r);
    }

    // -- helpers

    private static void need(boolean ok, int status, String message) {
        if (!ok) {
            throw new Fail(status, message);
        }
    }

    private static JSONObject v1(String key, Object value) throws JSONException {
        return Render.v1(new JSONObject().put(key, value));
    }

    private static JSONObject ok() throws JSONException {
        return Render.v1(new JSONObject());
    }

    /** A v2 answer without a primary: its data is read as plain fields. */
    private static JSONObject flat(JSONObject data) throws JSONException {
        return new JSONObject().put("data", data).put("meta", new JSONObject());
    }

    private static String pick(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = Json.str(o, k);
            if (v != null) {
                return v.trim();
            }
        }
        return null;
    }

    private static String or(String v, String dflt) {
        return v == null ? dflt : v;
    }

    private static boolean flag(JSONObject o, String key, boolean dflt) {
        String v = Json.str(o, key);
        return v == null ? dflt : v.equalsIgnoreCase("true") || v.equals("1");
    }

    private static int number(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static <T> List<T> first(List<T> list, int from, int count) {
        from = Math.max(0, Math.min(list.size(), from));
        return list.subList(from, Math.min(list.size(), from + Math.max(count, 0)));
    }

    private User self(Req r, int n) {
        need(r.p(n).equals("me") || r.p(n).equals(r.me.id), 403, "Only for your own account.");
        return r.me;
    }

    private User user(Req r, String id) {
        User u = "me".equals(id) ? r.me : st.users.get(or(id, ""));
        need(u != null, 404, "That user does not exist.");
        return u;
    }

    /** Existing users by id, without those who block the viewer. */
    private List<User> users(Iterable<String> ids, User viewer) {
        List<User> out = new ArrayList<>();
        for (String id : ids) {
            User u = st.users.get(id);
            if (u != null && !u.blocked.contains(viewer.id)) {
                out.add(u);
            }
        }
        return out;
    }

    /** Users other than me where neither blocks the other, most followed first. */
    private List<User> others(User me) {
        List<User> out = new ArrayList<>(st.users.values());
        out.removeIf(u -> u == me || st.eitherBlocks(u, me));
        out.sort((a, b) -> b.followers.size() - a.followers.size());
        return out;
    }

    private Story story(Req r, String id) {
        Story s = st.stories.get(or(id, ""));
        need(s != null && st.canSee(r.me, s), 404, "No such story, or it is not shared with you.");
        return s;
    }

    private Story authored(Req r, String id) {
        Story s = story(r, id);
        need(s.authorId.equals(r.me.id), 403, "Only the author can do that.");
        return s;
    }

    private Story storyIn(Space sp, String id) {
        Story s = st.stories.get(id);
        need(s != null && s.spaces.containsKey(sp.id), 404, "That story is not in this space.");
        return s;
    }

    private Space space(Req r, String id, boolean membersOnly) {
        Space sp = st.spaces.get(id);
        need(sp != null && (st.isMember(sp, r.me) || (!membersOnly && sp.invites.containsKey(r.me.id))), 404,
                "No such space, or you are not a member.");
        return sp;
    }

    private Space admin(Req r, String id) {
        Space sp = space(r, id, true);
        need(sp.admins.contains(r.me.id), 403, "Only admins of " + sp.title + " can do that.");
        return sp;
    }

    /** Checks a member permission of a space; admins always have it. */
    private static void allowed(Space sp, User me, boolean membersMay, String what) {
        need(membersMay || sp.admins.contains(me.id), 403, "Only admins can " + what + " in " + sp.title + ".");
    }

    private Comment comment(Req r) {
        Story s = story(r, r.p(0));
        Comment c = st.comments.get(r.p(1));
        need(c != null && c.storyId.equals(s.id), 404, "That comment does not exist.");
        return c;
    }

    private void visible(Req r, User u) {
        need(u == r.me || !u.blocked.contains(r.me.id), 403, "This account is not available to you.");
    }

    private JSONObject userV1(User u, Req r) throws JSONException {
        return v1("user", render.user(u, r.me, null));
    }

    private JSONObject usersV1(List<User> list, Req r) throws JSONException {
        return v1("users", render.users(list, r.me));
    }

    private JSONObject usersV2(List<User> list, Req r) throws JSONException {
        Side side = new Side();
        JSONArray a = new JSONArray();
        for (User u : list) {
            a.put(render.user(u, r.me, side));
        }
        return Render.v2("users", a, side);
    }

    private JSONObject storyV2(Story s, Req r, String spaceId) throws JSONException {
        Side side = new Side();
        return Render.v2("stories", new JSONArray().put(render.story(s, r.me, spaceId, side)), side);
    }

    private JSONObject spacesV2(List<Space> list, Req r) throws JSONException {
        Side side = new Side();
        JSONArray a = new JSONArray();
        for (Space sp : list) {
            a.put(render.space(sp, r.me, uploads.baseUrl(), side));
        }
        return Render.v2("spaces", a, side);
    }

    private JSONObject commentV1(Comment c, Req r) throws JSONException {
        return v1("comment", render.comment(c, r.me, null));
    }

    private static String name(User u) {
        return u.fullName.isEmpty() ? "@" + u.username : u.fullName;
    }

    private static String quoted(Story s, String dflt) {
        return s.title.isEmpty() ? dflt : "\u201c" + s.title + "\u201d";
    }

    private int unread(User u, String type) {
        return (int) st.activitiesOf(u).stream().filter(a -> a.unread && (type == null || type.equals(a.type))).count();
    }

    // -- sessions, status, counts, activity

    private JSONObject newSession(User u, String deviceId) throws JSONException {
        Session s = new Session();
        s.token = st.randomHex(20);
        s.userId = u.id;
        s.deviceId = deviceId;
        st.sessions.put(s.token, s);
        Side side = new Side();
        JSONObject du = uploads.params(u);
        JSONObject js = new JSONObject().put("auth_token", s.token).put("user_id", render.userRef(u, u, side))
                .put("unseen_info_modals", new JSONArray(u.unseenModals)).put("s3_params", du).put("s3_params_v2", du)
                .put("build_expired", false).put("beta_enabled", false).put("activity_count", unread(u, null));
        return Render.v2("sessions", new JSONArray().put(js), side);
    }

    private void sessionRoutes() {
        on(v2, "POST", "/sessions", true, r -> {
            String login = or(pick(r.body, "username", "email"), "");
            User u = login.contains("@") ? st.userByEmail(login) : st.userByUsername(login);
            need(u != null && u.password.equals(Json.str(r.body, "password")), 401, "Wrong username or password.");
            return newSession(u, Json.str(r.body, "device_id"));
        });
        on(v2, "POST", "/users", true, r -> {
            JSONObject in = Json.obj(r.body, "user");
            String email = or(pick(in, "email"), ""), fullName = or(pick(in, "full_name"), "");
            String password = or(Json.str(in, "password"), "");
            need(EMAIL.matcher(email).matches(), 422, "Invalid email address.");
            need(!fullName.isEmpty(), 422, "Please enter your name.");
            need(password.length() >= 6, 422, "Passwords need 6 or more characters.");
            need(st.userByEmail(email) == null, 422, "This email address is taken.");
            User u = new User();
            u.id = st.nextId();
            u.email = email;
            u.fullName = fullName;
            u.password = password;
            u.username = st.freeUsername(email.substring(0, email.indexOf('@')));
            u.unseenModals.add("onboarding_v2");
            st.users.put(u.id, u);
            return newSession(u, Json.str(r.body, "device_id"));
        });
        on(v1, "GET", "/users/app_status", r -> {
            JSONObject du = uploads.params(r.me);
            return Render.v1(new JSONObject().put("app_state_id", st.stateVersion).put("direct_upload_s3_params", du)
                    .put("direct_upload_s3_params_v2", du).put("user", render.user(r.me, r.me, null))
                    .put("build_expired", false).put("beta_enabled", false).put("stream_batch_size", PAGE)
                    .put("r2_activity_count", unread(r.me, null))
                    .put("r2_activity_items_count", st.activitiesOf(r.me).size()));
        });
        on(v1, "POST", "/users/logout", r -> {
            st.sessions.remove(r.token);
            return v1("logged_out", true);
        });
        on(v2, "GET", "/session/counts", r -> {
            int invites = st.pendingInvites(r.me), activity = unread(r.me, null);
            return flat(new JSONObject().put("new_followers", unread(r.me, "new_follower"))
                    .put("space_invites", invites).put("activity", activity).put("app_icon", activity + invites));
        });
        on(v2, "POST", "/users/register_device", r -> {
            String device = pick(r.body, "device_id"), token = pick(r.body, "token");
            need(device != null && token != null, 422, "A device id and a push token are needed.");
            r.me.devices.put(device, token);
            return ok();
        });
        on(v2, "POST", "/users/me/activity_items/mark_as_read", r -> {
            st.activitiesOf(r.me).forEach(a -> a.unread = false);
            return flat(new JSONObject().put("success", true));
        });
        on(v2, "POST", "/users/me/activity_items/timeline", r -> render.timeline("user:" + r.me.id + ":activity",
                st.activitiesOf(r.me).stream().map(a -> new Entry("activity_item", a.id, a.time)).toList(), true,
                r.body, r.me, null));
        on(v1, "GET", "/users/{}/activity", r -> {
            List<Activity> list = st.activitiesOf(self(r, 0));
            JSONArray a = new JSONArray();
            for (Activity x : first(list, 0, 50)) {
                a.put(render.activity(x, r.me, null));
            }
            return Render.v1(new JSONObject().put("more_exists", list.size() > 50).put("activity", a));
        });
        on(v1, "POST", "/users/recover", true, r -> {
            User u = st.userByEmail(pick(r.body, "email"));
            need(u != null, 404, "No account uses that email address.");
            return ok();
        });
        on(v1, "POST", "/users/send_email_verification", r -> {
            need(!r.me.emailVerified, 422, "Your email address is already verified.");
            return ok();
        });
        on(v1, "POST", "/users/seen_info_modal", r -> {
            r.me.unseenModals.remove(pick(r.body, "name"));
            return ok();
        });
    }

    // -- users, follows, settings, media, contacts

    private void userRoutes() {
        on(v1, "GET", "/users/{}", r -> {
            User u = user(r, r.p(0));
            need(!u.blocked.contains(r.me.id), 404, "That user does not exist.");
            return userV1(u, r);
        });
        on(v1, "GET", "/users/search", r -> usersV1(search(r, r.q("query"), false, 50), r));
        on(v1, "GET", "/search/typeahead", r -> usersV1(search(r, r.q("query"), true, number(r.q("limit"), 10)), r));
        on(v2, "GET", "/users/search/username", r -> usersV2(search(r, r.q("username"), true, PAGE), r));
        for (String which : new String[] {"following", "followers"}) {
            on(v1, "GET", "/users/{}/" + which, r -> {
                User u = user(r, r.p(0));
                visible(r, u);
                List<User> list = users(which.equals("following") ? u.following : u.followers, r.me);
                return usersV1(first(list, number(r.q("offset"), 0), PAGE), r);
            });
        }
        on(v1, "POST", "/users/{}/follows", r -> {
            User me = self(r, 0);
            List<User> targets = new ArrayList<>();
            for (String id : Json.strings(r.body, "target_user_ids")) {
                User t = user(r, id);
                need(t != me, 422, "You cannot follow yourself.");
                need(!st.eitherBlocks(me, t), 403, "You cannot follow @" + t.username + ".");
                targets.add(t);
            }
            need(!targets.isEmpty(), 422, "Say whom to follow (target_user_ids).");
            for (User t : targets) {
                if (!me.following.contains(t.id)) {
                    st.follow(me, t);
                    st.activity(t, "new_follower", me, name(me) + " started following you.", "/user/" + me.id, null);
                }
            }
            return usersV1(targets, r);
        });
        on(v1, "DELETE", "/users/{}/follows", r -> {
            User t = user(r, pick(r.body, "target_user_id"));
            st.unfollow(self(r, 0), t);
            return userV1(t, r);
        });
        for (String verb : new String[] {"POST", "DELETE"}) {
            on(v2, verb, "/users/{}/block", r -> {
                User t = user(r, r.p(0));
                need(t != r.me, 422, "You cannot block yourself.");
                if (verb.equals("POST")) {
                    r.me.blocked.add(t.id);
                    st.unfollow(r.me, t);
                    st.unfollow(t, r.me);
                } else {
                    r.me.blocked.remove(t.id);
                }
                return usersV2(List.of(t), r);
            });
        }
        on(v1, "POST", "/users/{}/report", r -> {
            return userV1(user(r, r.p(0)), r);
        });
        on(v1, "GET", "/users/available", r -> {
            String name = r.q("username").trim();
            User holder = st.userByUsername(name);
            return Render.v1(new JSONObject().put("username", name)
                    .put("is_available", USERNAME.matcher(name).matches() && (holder == null || holder == r.me)));
        });
        on(v1, "PUT", "/users/{}", r -> {
            JSONObject in = Json.obj(r.body, "user");
            need(in != null, 422, "Send the fields to change under \"user\".");
            updateUser(self(r, 0), in);
            return userV1(r.me, r);
        });
        on(v1, "GET", "/users/featured", r -> usersV1(first(others(r.me), 0, PAGE), r));
        on(v1, "GET", "/users/ftux_user_suggestions", r -> {
            List<User> list = others(r.me);
            list.removeIf(u -> r.me.following.contains(u.id));
            return usersV1(first(list, 0, 10), r);
        });
        on(v1, "GET", "/users/{}/settings", r -> {
            User me = self(r, 0);
            JSONArray groups = new JSONArray();
            for (String[] g : NOTIFICATIONS) {
                JSONArray items = new JSONArray();
                for (int n = 1; n < g.length; n += 2) {
                    items.put(new JSONObject().put("key", g[n]).put("description", g[n + 1])
                            .put("enabled", me.notifications.getOrDefault(g[n], true)));
                }
                groups.put(new JSONObject().put("title", g[0]).put("items", items));
            }
            return Render.v1(new JSONObject().put("user", render.user(me, me, null))
                    .put("notification_settings", groups));
        });
        on(v1, "PUT", "/users/{}/update_notification_prefs", r -> {
            User me = self(r, 0);
            JSONObject in = Json.obj(r.body, "notifications");
            need(in != null && in.length() > 0, 422, "Send the settings to change under \"notifications\".");
            for (String key : in.keySet()) {
                need(Arrays.stream(NOTIFICATIONS).anyMatch(g -> Arrays.asList(g).indexOf(key) % 2 == 1), 422,
                        "There is no notification setting \"" + key + "\".");
                me.notifications.put(key, flag(in, key, true));
            }
            return ok();
        });
        on(v1, "PUT", "/users/{}/update_email", r -> {
            User me = self(r, 0), holder = st.userByEmail(pick(r.body, "email"));
            String email = or(pick(r.body, "email"), "");
            need(me.password.equals(Json.str(r.body, "password")), 403, "The password is incorrect.");
            need(EMAIL.matcher(email).matches(), 422, "Invalid email address.");
            need(holder == null || holder == me, 422, "This email address is taken.");
            me.emailVerified &= email.equalsIgnoreCase(me.email);
            me.email = email;
            return userV1(me, r);
        });
        on(v1, "PUT", "/users/{}/update_password", r -> {
            User me = self(r, 0);
            String password = or(Json.str(r.body, "password"), "");
            need(me.password.equals(Json.str(r.body, "existing_password")), 403, "Your current password is incorrect.");
            need(password.length() >= 6, 422, "Passwords need 6 or more characters.");
            me.password = password;
            st.sessions.values().removeIf(s -> s.userId.equals(me.id) && !s.token.equals(r.token));
            return userV1(me, r);
        });
        on(v1, "POST", "/users/{}/linked_accounts", r -> {
            String provider = pick(r.body, "provider", "name", "type", "service");
            need(provider != null && !provider.isEmpty(), 422, "Say which account to link (provider).");
            self(r, 0).linkedAccounts.put(provider, r.body);
            return ok();
        });
        on(v1, "DELETE", "/users/{}/linked_accounts/{}", r -> {
            need(self(r, 0).linkedAccounts.remove(r.p(1)) != null, 404, "No linked account named " + r.p(1) + ".");
            return ok();
        });
        on(v1, "POST", "/users/{}/media", r -> {
            String type = or(pick(r.body, "type"), "");
            need(type.equals("image") || type.equals("video"), 422, "Media type must be image or video.");
            User me = self(r, 0);
            String poster = pick(r.body, "poster_image_url");
            Image media = image(type.equals("image") ? new Image() : new Store.Video(), pick(r.body, type + "_url"),
                    Json.obj(r.body, "size"));
            if (media instanceof Store.Video && poster != null) {
                ((Store.Video) media).poster = image(new Image(), poster, Json.obj(r.body, "poster_image_size"));
            }
            Content c = newContent(type, me);
            c.image = type.equals("image") ? media : null;
            c.video = media instanceof Store.Video ? (Store.Video) media : null;
            return v1("media", Render.content(c, null));
        });
        on(v1, "POST", "/contacts/upload_and_find_friends", r -> {
            JSONArray contacts = Json.arr(r.body, "contacts");
            need(contacts != null, 422, "Send the address book under \"contacts\".");
            Set<User> found = new LinkedHashSet<>();
            JSONArray notFound = new JSONArray();
            for (int n = 0; n < contacts.length(); n++) {
                JSONObject c = contacts.optJSONObject(n);
                Set<String> hashes = new LinkedHashSet<>(Json.strings(c, "emails"));
                hashes.addAll(Json.strings(c, "phones"));
                List<User> matches = others(r.me);
                matches.removeIf(u -> Collections.disjoint(Store.hashesOf(u), hashes));
                found.addAll(matches);
                if (matches.isEmpty() && c != null) {
                    notFound.put(c.optString("key"));
                }
            }
            return Render.v1(new JSONObject().put("users", render.users(new ArrayList<>(found), r.me))
                    .put("not_found", notFound));
        });
    }

    /** Users whose username or name contains the query (prefix: a word of it starts with the query). */
    private List<User> search(Req r, String query, boolean prefix, int limit) {
        String q = query.trim().toLowerCase(Locale.ROOT).replaceFirst("^@", "");
        List<User> out = new ArrayList<>();
        for (User u : st.users.values()) {
            String name = u.username.toLowerCase(Locale.ROOT), full = " " + u.fullName.toLowerCase(Locale.ROOT);
            boolean hit = prefix ? name.startsWith(q) || full.contains(" " + q) : name.contains(q) || full.contains(q);
            if (!q.isEmpty() && hit && !u.blocked.contains(r.me.id)) {
                out.add(u);
            }
        }
        out.sort((a, b) -> rank(r, a, q) - rank(r, b, q));
        return first(out, 0, Math.max(limit, 1));
    }

    private static int rank(Req r, User u, String q) {
        return (u.username.equalsIgnoreCase(q) ? 0 : 2) + (r.me.following.contains(u.id) ? 0 : 1);
    }

    /** Applies the profile fields that the app's UserTemplate sends. */
    private void updateUser(User me, JSONObject in) {
        String username = or(pick(in, "username"), me.username);
        String fullName = or(pick(in, "full_name"), me.fullName);
        String avatar = pick(in, "avatar_image_url");
        String cover = pick(in, "cover_image_url");
        if (!username.equalsIgnoreCase(me.username)) {
            need(USERNAME.matcher(username).matches(), 422, "Usernames are 3-30 letters, digits or _.");
            need(st.userByUsername(username) == null, 422, "The username @" + username + " is taken.");
        }
        need(!fullName.isEmpty(), 422, "Please enter your name.");
        Image avatarImage = avatar == null || avatar.isEmpty() ? null : image(new Image(), avatar, null);
        Image coverImage = cover == null || cover.isEmpty() ? null : image(new Image(), cover, null);
        me.username = username;
        me.fullName = fullName;
        me.avatar = avatar == null ? me.avatar : avatarImage;
        me.cover = cover == null ? me.cover : coverImage;
        me.bio = or(pick(in, "bio"), me.bio);
        me.website = or(pick(in, "website"), me.website);
        me.phone = or(pick(in, "phone"), me.phone);
        me.allowStrangerInvites = flag(in, "allow_invites_from_strangers", me.allowStrangerInvites);
        st.stateVersion++;
    }

    /** A new image at the URL; a URL on the upload host must name an uploaded file. */
    private <T extends Image> T image(T i, String url, JSONObject size) {
        String host = uploads.baseUrl() + "/";
        need(url != null && !url.isEmpty(), 422, "A media URL is missing.");
        need(!url.startsWith(host) || st.uploads.containsKey(UploadServer.decode(url.substring(host.length()))), 422,
                "Nothing was uploaded at " + url + ".");
        i.id = st.nextId();
        i.url = url;
        i.width = size == null ? 0 : size.optInt("width");
        i.height = size == null ? 0 : size.optInt("height");
        return i;
    }

    // -- stories, comments, channels

    /** Fills a story from the app's "story" object: title, subtitle, uuid, cover_media and elements (layout_type, grid_size, content). */
    private void applyStory(Story s, JSONObject in, User me) throws JSONException {
        need(in != null, 422, "Send the story under \"story\".");
        JSONObject cover = Json.obj(in, "cover_media");
        JSONArray items = Json.arr(in, "elements");
        List<Element> elements = new ArrayList<>();
        for (int n = 0; items != null && n < items.length(); n++) {
            JSONObject item = items.optJSONObject(n), grid = Json.obj(item, "grid_size");
            if (item != null) {
                Element e = new Element();
                e.id = st.nextId();
                e.content = content(Json.obj(item, "content"), me);
                double[] f = framing(Json.obj(item, "content"));
                e.zoom = f[0];
                e.focalX = f[1];
                e.focalY = f[2];
                e.gridWidth = grid == null ? 1 : grid.optInt("width", 1);
                e.gridHeight = grid == null ? 1 : grid.optInt("height", 1);
                e.layoutType = or(pick(item, "layout_type"), "");
                e.createdAt = e.updatedAt = Store.now();
                elements.add(e);
            }
        }
        need(cover != null || !elements.isEmpty(), 422, "A story needs a photo, video or text.");
        s.cover = cover != null ? content(cover, me) : elements.get(0).content;
        s.title = or(pick(in, "title"), s.title);
        s.subtitle = or(pick(in, "subtitle"), s.subtitle);
        s.uuid = or(s.uuid, or(pick(in, "uuid"), UUID.randomUUID().toString()));
        double[] f = framing(cover);
        s.zoom = f[0];
        s.focalX = f[1];
        s.focalY = f[2];
        s.elements = elements;
        s.version++;
        s.updatedAt = Store.now();
    }

    /** Zoom and focal point of image content; the app may send the point as an opaque object. */
    private static double[] framing(JSONObject content) {
        JSONObject image = Json.obj(content, "image"), focal = Json.obj(image, "focalpoint");
        return new double[] {image == null ? 1 : image.optDouble("zoom", 1),
            focal == null ? 0.5 : focal.optDouble("x", 0.5), focal == null ? 0.5 : focal.optDouble("y", 0.5)};
    }

    /** Resolves a content object ({type, id, image|video|text}): an image or video registered through /media, or a text written here. */
    private Content content(JSONObject in, User me) throws JSONException {
        String type = or(pick(in, "type"), ""), id = or(pick(in, "id"), "");
        if (type.equals("text")) {
            JSONObject t = Json.obj(in, "text");
            Content c = st.contents.get(id);
            if (c == null || c.text == null || !me.id.equals(c.ownerId)) {
                c = newContent("text", me);
                c.text = new Store.Text();
                c.text.id = st.nextId();
            }
            c.text.plain = or(pick(t, "plain_text"), c.text.plain);
            c.text.style = or(pick(t, "text_style"), c.text.style);
            c.text.alignment = or(pick(t, "alignment"), c.text.alignment);
            // the modifiers sent, with their links, then those marked in the text, by range
            Map<String, JSONObject> byRange = new LinkedHashMap<>();
            JSONArray mods = Json.arr(t, "modifiers"), marked = new JSONArray();
            for (int n = 0; mods != null && n < mods.length(); n++) {
                JSONObject m = mods.optJSONObject(n);
                JSONArray range = Json.arr(m, "range");
                if (range != null && range.length() >= 2) {
                    JSONArray at = new JSONArray().put(number(range.optString(0), 0)).put(number(range.optString(1), 0));
                    byRange.put(at.toString(), new JSONObject().put("style", new JSONArray(Json.strings(m, "style")))
                            .put("range", at).putOpt("links", Json.obj(m, "links")));
                }
            }
            mark(c.text.plain, marked);
            for (int n = 0; n < marked.length(); n++) {
                byRange.put(marked.getJSONObject(n).get("range").toString(), marked.getJSONObject(n));
            }
            c.text.modifiers = new JSONArray(byRange.values());
            c.updatedAt = Store.now();
            return c;
        }
        need(type.equals("image") || type.equals("video"), 422, "Media type must be image, video or text.");
        String mediaId = or(pick(Json.obj(in, type), "id"), "");
        for (Content c : st.contents.values()) {
            String own = c.image != null ? c.image.id : c.video != null ? c.video.id : null;
            if (type.equals(c.type) && (c.id.equals(id) || mediaId.equals(own))) {
                return c;
            }
        }
        throw new Fail(422, "Unknown " + type + " " + id + mediaId + ": register it through /media first.");
    }

    private Content newContent(String type, User owner) {
        Content c = new Content();
        c.id = st.nextId();
        c.uuid = UUID.randomUUID().toString();
        c.type = type;
        c.ownerId = owner.id;
        c.createdAt = c.updatedAt = Store.now();
        st.contents.put(c.id, c);
        return c;
    }

    private Story newStory(User me, JSONObject in) throws JSONException {
        Story s = new Story();
        s.id = st.nextId();
        s.authorId = me.id;
        s.createdAt = Store.now();
        applyStory(s, in, me);
        st.stories.put(s.id, s);
        return s;
    }

    private void publish(Story s, User me) {
        if (!s.onProfile) {
            s.onProfile = true;
            s.publishedAt = Store.now();
            for (String id : me.followers) {
                st.activity(st.users.get(id), "new_story_from_following", me, name(me) + " published "
                        + quoted(s, "a new story") + ".", "/stories/" + s.id, null);
            }
        }
    }

    private List<Space> postable(User me, List<String> ids) {
        List<Space> out = new ArrayList<>();
        for (String id : ids) {
            Space sp = st.spaces.get(id);
            need(sp != null && st.isMember(sp, me), 404, "No such space, or you are not a member.");
            allowed(sp, me, sp.membersCanPost, "post");
            out.add(sp);
        }
        return out;
    }

    private void addToSpaces(Story s, User me, List<Space> list) {
        for (Space sp : list) {
            if (s.spaces.putIfAbsent(sp.id, Store.now()) == null) {
                for (String id : sp.members.keySet()) {
                    st.activity(st.users.get(id), "new_story_in_space", me, name(me) + " added " + quoted(s, "a story")
                            + " to " + sp.title + ".", "/spaces/" + sp.id + "/stories/" + s.id, null);
                }
            }
        }
    }

    /** Adds a comment, marks @mentions, #tags and links, and tells the author, other commenters and those mentioned. */
    private Comment newComment(Story s, Space sp, User me, JSONObject body) throws JSONException {
        String text = or(pick(Json.obj(body, "comment"), "content"), "");
        need(!text.isEmpty(), 422, "Comments cannot be empty.");
        need(s.commentsEnabled, 403, "Comments are turned off for this story.");
        Comment c = new Comment();
        c.id = st.nextId();
        c.storyId = s.id;
        c.spaceId = sp == null ? null : sp.id;
        c.userId = me.id;
        c.content = text;
        c.createdAt = Store.now();
        String link = sp == null ? "/stories/" + s.id : "/spaces/" + sp.id + "/stories/" + s.id + "/comments";
        Set<User> told = new LinkedHashSet<>(List.of(me));
        for (User u : mark(text, c.modifiers)) {
            if (told.add(u)) {
                st.activity(u, "at_mention_in_comment", me, name(me) + " mentioned you: " + text, link, null);
            }
        }
        if (told.add(st.users.get(s.authorId))) {
            st.activity(st.users.get(s.authorId), "new_comment_on_your_story", me, name(me) + " commented on "
                    + quoted(s, "your story") + ": " + text, link, null);
        }
        for (Comment other : st.commentsOf(s, c.spaceId)) {
            User u = st.users.get(other.userId);
            if (u != null && told.add(u)) {
                st.activity(u, "new_comment_on_a_story_you_commented_on", me, name(me) + " also commented on "
                        + quoted(s, "a story") + ": " + text, link, null);
            }
        }
        st.comments.put(c.id, c);
        return c;
    }

    /**
     * Marks @mentions, #tags, links and links to stories here in a text, as modifiers with the app's
     * links (storehouse://view/user/ID, storehouse://view/story/ID); returns the users mentioned.
     */
    private List<User> mark(String text, JSONArray modifiers) throws JSONException {
        List<User> mentioned = new ArrayList<>();
        for (Matcher m = TOKENS.matcher(text); m.find(); ) {
            User u = m.group(1) == null ? null : st.userByUsername(m.group(1));
            JSONObject mod = new JSONObject().put("range", new JSONArray().put(m.start()).put(m.end()));
            Matcher story = Pattern.compile(Pattern.quote(base) + "/(?:stories|s)/(\\d+)").matcher(or(m.group(3), ""));
            if (u != null) {
                modifiers.put(mod.put("style", new JSONArray().put("username"))
                        .put("links", new JSONObject().put("ios", "storehouse://view/user/" + u.id)
                                .put("web", base + "/" + u.username)));
                mentioned.add(u);
            } else if (story.matches()) {
                modifiers.put(mod.put("style", new JSONArray().put("story_link")).put("links", new JSONObject()
                        .put("ios", "storehouse://view/story/" + story.group(1)).put("web", m.group(3))));
            } else if (m.group(1) == null) {
                mod.put("style", new JSONArray().put(m.group(2) != null ? "hashtag" : "url"));
                modifiers.put(m.group(3) == null ? mod : mod.put("links", new JSONObject().put("web", m.group(3))));
            }
        }
        return mentioned;
    }

    private void storyRoutes() {
        on(v2, "GET", "/stories/{}", r -> storyV2(story(r, r.p(0)), r, null));
        on(v2, "GET", "/spaces/{}/stories/{}", r -> storyV2(storyIn(space(r, r.p(0), false), r.p(1)), r, r.p(0)));
        on(v1, "POST", "/users/{}/stories", r -> {
            Story s = newStory(self(r, 0), Json.obj(r.body, "story"));
            publish(s, r.me);
            return v1("story", render.story(s, r.me, null, null));
        });
        on(v2, "POST", "/stories", r -> {
            need(or(pick(r.body, "user_id"), r.me.id).equals(r.me.id), 403, "Only for your own account.");
            List<Space> list = postable(r.me, Json.strings(r.body, "space_ids"));
            Story s = newStory(r.me, Json.obj(r.body, "story"));
            if (flag(r.body, "profile", false)) {
                publish(s, r.me);
            }
            addToSpaces(s, r.me, list);
            return storyV2(s, r, list.isEmpty() ? null : list.get(0).id);
        });
        on(v2, "PUT", "/stories/{}", r -> {
            Story s = authored(r, r.p(0));
            applyStory(s, Json.obj(r.body, "story"), r.me);
            return storyV2(s, r, null);
        });
        on(v1, "DELETE", "/users/{}/stories/{}", r -> {
            self(r, 0);
            st.deleteStory(authored(r, r.p(1)));
            return v1("story", JSONObject.NULL);
        });
        on(v2, "POST", "/stories/{}/add_to_authors_profile", r -> {
            publish(authored(r, r.p(0)), r.me);
            return ok();
        });
        on(v2, "POST", "/stories/{}/add_to_spaces", r -> {
            Story s = authored(r, r.p(0));
            List<String> ids = Json.strings(r.body, "space_ids");
            need(!ids.isEmpty(), 422, "Say which spaces to add the story to (space_ids).");
            addToSpaces(s, r.me, postable(r.me, ids));
            return ok();
        });
        on(v2, "POST", "/stories/{}/viewed", r -> {
            Story s = story(r, r.p(0));
            s.views += s.authorId.equals(r.me.id) ? 0 : 1;
            return ok();
        });
        for (String verb : new String[] {"POST", "DELETE"}) {
            on(v2, verb, "/stories/{}/favorite", r -> {
                Story s = story(r, r.p(0));
                if (verb.equals("DELETE")) {
                    s.favoritedBy.remove(r.me.id);
                } else if (s.favoritedBy.putIfAbsent(r.me.id, Store.now()) == null) {
                    st.activity(st.users.get(s.authorId), "recommended_my_story", r.me, name(r.me) + " liked "
                            + quoted(s, "your story") + ".", "/stories/" + s.id, null);
                }
                return storyV2(s, r, null);
            });
            on(v1, verb, "/users/{}/reposts", r -> {
                User me = self(r, 0);
                Story s = story(r, pick(r.body, "story_id"));
                if (verb.equals("DELETE")) {
                    s.repostedBy.remove(me.id);
                    return ok();
                }
                need(!s.authorId.equals(me.id), 422, "You cannot repost your own story.");
                need(s.onProfile, 422, "Only stories on a profile can be reposted.");
                if (s.repostedBy.putIfAbsent(me.id, Store.now()) == null) {
                    st.activity(st.users.get(s.authorId), "reposted_my_story", me, name(me) + " reposted "
                            + quoted(s, "your story") + ".", "/stories/" + s.id, null);
                }
                return ok();
            });
            // comments are favorited with PUT
            on(v1, verb.equals("POST") ? "PUT" : verb, "/stories/{}/comments/{}/favorite", r -> {
                Comment c = comment(r);
                if (verb.equals("DELETE")) {
                    c.favoritedBy.remove(r.me.id);
                } else if (c.favoritedBy.add(r.me.id)) {
                    String link = c.spaceId == null ? "/stories/" + c.storyId
                            : "/spaces/" + c.spaceId + "/stories/" + c.storyId + "/comments";
                    st.activity(st.users.get(c.userId), "favorited_your_comment", r.me,
                            name(r.me) + " liked your comment: " + c.content, link, null);
                }
                return commentV1(c, r);
            });
        }
        on(v1, "POST", "/stories/{}/report", r -> {
            story(r, r.p(0));
            return ok();
        });
        for (String which : new String[] {"favoriters", "reposters"}) {
            on(v1, "GET", "/stories/{}/" + which, r -> {
                Story s = story(r, r.p(0));
                List<String> ids = new ArrayList<>((which.equals("reposters") ? s.repostedBy : s.favoritedBy).keySet());
                Collections.reverse(ids);
                return usersV1(first(users(ids, r.me), number(r.q("offset"), 0), PAGE), r);
            });
        }
        on(v1, "GET", "/stories/{}/comments", r -> {
            JSONArray a = new JSONArray();
            for (Comment c : st.commentsOf(story(r, r.p(0)), null)) {
                a.put(render.comment(c, r.me, null));
            }
            return v1("comments", a);
        });
        on(v1, "POST", "/stories/{}/comments", r -> commentV1(newComment(story(r, r.p(0)), null, r.me, r.body), r));
        on(v2, "POST", "/spaces/{}/stories/{}/comments", r -> {
            Space sp = space(r, r.p(0), true);
            allowed(sp, r.me, sp.membersCanComment, "comment");
            Comment c = newComment(storyIn(sp, r.p(1)), sp, r.me, r.body);
            Side side = new Side();
            return Render.v2("comments", new JSONArray().put(render.comment(c, r.me, side)), side);
        });
        on(v1, "POST", "/stories/{}/comments/{}/report", r -> {
            return commentV1(comment(r), r);
        });
        on(v1, "DELETE", "/stories/{}/comments/{}", r -> {
            Comment c = comment(r);
            Space sp = c.spaceId == null ? null : st.spaces.get(c.spaceId);
            need(c.userId.equals(r.me.id) || st.stories.get(c.storyId).authorId.equals(r.me.id)
                    || (sp != null && sp.admins.contains(r.me.id)), 403, "Only the author or an admin can do that.");
            st.comments.remove(c.id);
            return commentV1(c, r);
        });
        on(v2, "POST", "/users/me/stories/timeline", r -> {
            List<Entry> all = st.stories.values().stream().filter(s -> s.authorId.equals(r.me.id))
                    .map(s -> new Entry("story", s.id, s.updatedAt)).sorted(Render.NEWEST).toList();
            return render.timeline("user:" + r.me.id + ":authored_by_user", all, true, r.body, r.me, null);
        });
        on(v1, "POST", "/channels/{}/timeline", this::channelTimeline);
        on(v1, "DELETE", "/channels/{}/remove_story", r -> {
            int n = number(r.p(0), -1), kind = n % 10;
            need(n > 0 && Integer.toString(n / 10).equals(r.me.id), 403, "You can only change your own channels.");
            Story s = st.stories.get(r.q("story_id"));
            need(s != null && (kind == 1 ? s.authorId.equals(r.me.id) && s.onProfile : (kind == 2 ? s.favoritedBy
                    : s.repostedBy).containsKey(r.me.id)), 404, "That story is not in this channel.");
            if (kind == 1) {
                s.onProfile = false;
            } else {
                (kind == 2 ? s.favoritedBy : s.repostedBy).remove(r.me.id);
            }
            return ok();
        });
        on(v1, "GET", "/search/channels", r -> {
            String tag = r.q("query").trim().replaceFirst("^#", "").toLowerCase(Locale.ROOT);
            long count = st.stories.values().stream().filter(s -> !tag.isEmpty() && st.canSee(r.me, s)
                    && (s.title + " " + s.subtitle + " ").toLowerCase(Locale.ROOT).contains("#" + tag + " ")).count();
            JSONArray channels = new JSONArray();
            if (count > 0) {
                channels.put(new JSONObject().put("id", "hashtag-" + tag).put("title", "#" + tag).put("size", count));
            }
            return v1("channels", channels);
        });
    }

    /** "home" is my feed (me and those I follow); user n has channels n*10+1 (stories), +2 (likes), +3 (reposts). */
    private JSONObject channelTimeline(Req r) throws JSONException {
        String channel = r.p(0);
        boolean home = channel.equals("home");
        int n = home ? 1 : number(channel, -1), kind = n % 10;
        User owner = home ? r.me : st.users.get(Integer.toString(Math.max(n, 0) / 10));
        need(owner != null && kind >= 1 && kind <= 3, 404, "That channel does not exist.");
        visible(r, owner);
        List<Story> list = new ArrayList<>();
        Map<String, Long> when = new HashMap<>();
        for (Story s : st.stories.values()) {
            boolean onFeed = s.authorId.equals(owner.id) || (home && owner.following.contains(s.authorId));
            Long t = kind == 2 ? s.favoritedBy.get(owner.id) : kind == 3 ? s.repostedBy.get(owner.id)
                    : s.onProfile && onFeed ? s.publishedAt : null;
            if (t != null && st.canSee(r.me, s)) {
                list.add(0, s);
                when.put(s.id, t);
            }
        }
        list.sort((a, b) -> Long.compare(when.get(b.id), when.get(a.id)));
        JSONArray items = new JSONArray();
        for (Story s : first(list, 0, r.body.optInt("limit", PAGE) > 0 ? r.body.optInt("limit", PAGE) : PAGE)) {
            items.put(new JSONObject().put("id", s.id).put("type", kind == 1 ? "story" : kind == 2
                    ? "favorite" : "repost").put("is_preview", false).put("story", render.story(s, r.me, null, null))
                    .put("updated_at", when.get(s.id)).put("membership", new JSONObject()));
        }
        String title = home ? "Home" : kind == 1 ? "Stories" : kind == 2 ? "Likes" : "Reposts";
        JSONObject ch = new JSONObject().put("id", channel).put("title", title).put("size", list.size())
                .put("url", base + "/" + owner.username).put("user_id", owner.id);
        return Render.v1(new JSONObject().put("channel", ch).put("timeline", items));
    }

    // -- spaces

    private void applySpace(Space sp, JSONObject in) {
        need(in != null, 422, "Send the space under \"space\".");
        need(!or(pick(in, "title"), sp.title).isEmpty(), 422, "A space needs a title.");
        sp.title = or(pick(in, "title"), sp.title);
        sp.description = or(pick(in, "description"), sp.description);
        sp.imagePath = or(pick(in, "image_path"), sp.imagePath);
        sp.membersCanInvite = flag(in, "members_can_invite", sp.membersCanInvite);
        sp.membersCanPost = flag(in, "members_can_post", sp.membersCanPost);
        sp.membersCanComment = flag(in, "members_can_comment", sp.membersCanComment);
        sp.membersCanViewMembers = flag(in, "members_can_view_members", sp.membersCanViewMembers);
        st.stateVersion++;
    }

    private void spaceRoutes() {
        on(v2, "GET", "/spaces", r -> {
            List<Space> list = new ArrayList<>(st.spaces.values());
            list.removeIf(sp -> !st.isMember(sp, r.me));
            Collections.reverse(list);
            list.sort((a, b) -> Boolean.compare(!a.pinned.contains(r.me.id), !b.pinned.contains(r.me.id)));
            return spacesV2(list, r);
        });
        on(v2, "GET", "/spaces/{}", r -> spacesV2(List.of(space(r, r.p(0), false)), r));
        on(v2, "POST", "/spaces", r -> {
            Space sp = new Space();
            applySpace(sp, Json.obj(r.body, "space"));
            sp.id = st.nextId();
            sp.createdAt = Store.now();
            sp.members.put(r.me.id, sp.createdAt);
            sp.admins.add(r.me.id);
            st.spaces.put(sp.id, sp);
            return spacesV2(List.of(sp), r);
        });
        on(v2, "PUT", "/spaces/{}", r -> {
            Space sp = admin(r, r.p(0));
            applySpace(sp, Json.obj(r.body, "space"));
            return spacesV2(List.of(sp), r);
        });
        on(v2, "DELETE", "/spaces/{}", r -> {
            st.deleteSpace(admin(r, r.p(0)));
            return ok();
        });
        on(v2, "POST", "/spaces/{}/stories/timeline", r -> {
            Space sp = space(r, r.p(0), true);
            List<Entry> all = st.stories.values().stream().filter(s -> s.spaces.containsKey(sp.id))
                    .map(s -> new Entry("story", s.id, s.spaces.get(sp.id))).sorted(Render.NEWEST).toList();
            return render.timeline("space:" + sp.id + ":stories", all, true, r.body, r.me, sp.id);
        });
        on(v2, "POST", "/spaces/{}/members/timeline", r -> {
            Space sp = space(r, r.p(0), true);
            allowed(sp, r.me, sp.membersCanViewMembers, "see the members");
            return render.timeline("space:" + sp.id + ":members", sp.members.entrySet().stream()
                    .map(m -> new Entry("user", m.getKey(), m.getValue())).toList(), false, r.body, r.me, sp.id);
        });
        on(v2, "POST", "/spaces/{}/stories/{}/comments/timeline", r -> {
            Space sp = space(r, r.p(0), true);
            Story s = storyIn(sp, r.p(1));
            return render.timeline("space:" + sp.id + ":story:" + s.id + ":comments", st.commentsOf(s, sp.id).stream()
                    .map(c -> new Entry("comment", c.id, c.createdAt)).toList(), false, r.body, r.me, sp.id);
        });
        on(v2, "POST", "/spaces/{}/leave", r -> {
            st.removeMember(space(r, r.p(0), true), r.me.id);
            return ok();
        });
        on(v2, "DELETE", "/spaces/{}/story", r -> {
            Space sp = space(r, r.p(0), true);
            Story s = storyIn(sp, r.q("story_id"));
            need(s.authorId.equals(r.me.id) || sp.admins.contains(r.me.id), 403,
                    "Only the author or an admin can do that.");
            s.spaces.remove(sp.id);
            st.comments.values().removeIf(c -> c.storyId.equals(s.id) && sp.id.equals(c.spaceId));
            return ok();
        });
        on(v2, "POST", "/spaces/{}/viewed", r -> {
            space(r, r.p(0), true).lastViewed.put(r.me.id, Store.now());
            return ok();
        });
        on(v2, "DELETE", "/spaces/{}/members", r -> {
            Space sp = admin(r, r.p(0));
            List<String> ids = Json.strings(r.body, "user_ids");
            need(!ids.isEmpty(), 422, "Say whom to remove (user_ids).");
            for (String id : ids) {
                if (st.spaces.containsKey(sp.id) && sp.members.containsKey(id)) {
                    st.removeMember(sp, id);
                }
            }
            return ok();
        });
        String[][] toggles = {{"POST", "mute"}, {"POST", "unmute"}, {"POST", "favorite"}, {"DELETE", "favorite"}};
        for (String[] t : toggles) {
            on(v2, t[0], "/spaces/{}/" + t[1], r -> {
                Space sp = space(r, r.p(0), true);
                Set<String> set = t[1].endsWith("mute") ? sp.muted : sp.pinned;
                if (t[1].equals("mute") || (t[1].equals("favorite") && t[0].equals("POST"))) {
                    set.add(r.me.id);
                } else {
                    set.remove(r.me.id);
                }
                return ok();
            });
        }
        on(v2, "POST", "/spaces/{}/join", r -> {
            Space sp = space(r, r.p(0), false);
            Invite inv = sp.invites.remove(r.me.id);
            if (inv != null) {
                sp.members.put(r.me.id, Store.now());
                for (String id : inv.inviterIds) {
                    st.activity(st.users.get(id), "space_joined", r.me, name(r.me) + " joined " + sp.title + ".",
                            "/spaces/" + sp.id, null);
                }
            }
            return ok();
        });
        on(v2, "DELETE", "/spaces/{}/invites", r -> {
            Space sp = st.spaces.get(r.p(0));
            need(sp != null && sp.invites.remove(r.me.id) != null, 404, "You have no invitation to that space.");
            return ok();
        });
        on(v2, "GET", "/spaces/invites", r -> {
            Side side = new Side();
            JSONArray a = new JSONArray();
            for (Space sp : st.spaces.values()) {
                if (sp.invites.containsKey(r.me.id)) {
                    a.put(render.invite(sp.invites.get(r.me.id), r.me, uploads.baseUrl(), side));
                }
            }
            return Render.v2("space_invites", a, side);
        });
        on(v2, "POST", "/spaces/{}/invites", r -> {
            Space sp = space(r, r.p(0), true);
            allowed(sp, r.me, sp.membersCanInvite, "invite people");
            List<User> invitees = new ArrayList<>();
            for (String id : Json.strings(r.body, "user_ids")) {
                User u = user(r, id);
                need(!st.eitherBlocks(u, r.me), 403, "You cannot invite @" + u.username + ".");
                need(u.allowStrangerInvites || u.following.contains(r.me.id) || u == r.me, 403,
                        "@" + u.username + " only accepts invitations from people they follow.");
                invitees.add(u);
            }
            need(!invitees.isEmpty(), 422, "Say whom to invite (user_ids).");
            for (User u : invitees) {
                Invite inv = st.isMember(sp, u) ? null : sp.invites.computeIfAbsent(u.id, k -> new Invite());
                if (inv != null && inv.id == null) {
                    inv.id = st.nextId();
                    inv.spaceId = sp.id;
                    inv.time = Store.now();
                }
                if (inv != null && !inv.inviterIds.contains(r.me.id)) {
                    inv.inviterIds.add(r.me.id);
                    st.activity(u, "space_invite", r.me, name(r.me) + " invited you to " + sp.title + ".",
                            "/spaces/invites", null);
                }
            }
            return spacesV2(List.of(sp), r);
        });
    }
}
