// A replacement for the app's REST backend, for tests and local runs: models rendered as JSON.
package com.elsanor.stubs.backend;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elsanor.stubs.backend.Store.Activity;
import com.elsanor.stubs.backend.Store.Comment;
import com.elsanor.stubs.backend.Store.Content;
import com.elsanor.stubs.backend.Store.Element;
import com.elsanor.stubs.backend.Store.Image;
import com.elsanor.stubs.backend.Store.Invite;
import com.elsanor.stubs.backend.Store.Space;
import com.elsanor.stubs.backend.Store.Story;
import com.elsanor.stubs.backend.Store.User;
import com.elsanor.stubs.backend.Store.Video;

/**
 * Renders models for a viewer. v1 embeds related models; v2 refers to them by id and collects
 * them in a Side, whose groups become the id-to-model maps beside meta.primary in data.
 */
final class Render {

    /** The v2 side-loads, in the order the app should parse them. */
    static final class Side {
        final Map<String, JSONObject> groups = new LinkedHashMap<>();

        Side() {
            for (String g : new String[] {"images", "videos", "text_fragments", "media_assets", "elements", "users",
                "stories", "comments", "activity_items", "spaces", "items"}) {
                groups.put(g, new JSONObject());
            }
        }

        /** Side-loads the model and returns its id, for the reference. */
        String ref(String group, String id, JSONObject model) throws JSONException {
            groups.get(group).put(id, model);
            return id;
        }
    }

    /** One entry of a v2 timeline: a resource and when it entered the timeline. */
    static final class Entry {
        final String type, id;
        final long time;

        Entry(String type, String id, long time) {
            this.type = type;
            this.id = id;
            this.time = time;
        }
    }

    /** Newest first; among equal times the later-made resource first. */
    static final Comparator<Entry> NEWEST = (a, b) -> a.time != b.time ? Long.compare(b.time, a.time)
            : Long.compare(Long.parseLong(b.id), Long.parseLong(a.id));

    private final Store st;
    private final String base;

    Render(Store st, String base) {
        this.st = st;
        this.base = base;
    }

    static JSONObject v1(JSONObject data) throws JSONException {
        return new JSONObject().put("data", data).put("meta", new JSONObject());
    }

    static JSONObject v2(String primary, Object value, Side side) throws JSONException {
        JSONObject data = new JSONObject().put(primary, value);
        for (Map.Entry<String, JSONObject> g : side.groups.entrySet()) {
            if (!g.getKey().equals(primary) && g.getValue().length() > 0) {
                data.put(g.getKey(), g.getValue());
            }
        }
        return new JSONObject().put("data", data).put("meta", new JSONObject().put("primary", primary));
    }

    private static JSONObject pair(String a, Object x, String b, Object y) throws JSONException {
        return new JSONObject().put(a, x).put(b, y);
    }

    // -- media

    /** An image, or a video when i is one: v1 embeds the poster, v2 side-loads it. */
    static JSONObject image(Image i, Side side) throws JSONException {
        JSONObject j = new JSONObject().put("id", i.id).put("url", i.url)
                .put("size", pair("width", i.width, "height", i.height));
        if (!(i instanceof Video)) {
            return j;
        }
        Image poster = ((Video) i).poster;
        j.put("representations", new JSONObject().put("original", pair("url", i.url, "size", j.get("size"))));
        return poster == null ? j : side == null ? j.put("poster_image", image(poster, null))
                : j.put("poster_image_id", side.ref("images", poster.id, image(poster, null)));
    }

    static JSONObject text(Store.Text t) throws JSONException {
        return new JSONObject().put("id", t.id).put("plain_text", t.plain).put("rich_text", t.plain)
                .put("text_style", t.style).put("alignment", t.alignment).put("modifiers", t.modifiers);
    }

    /** A media asset; side null gives the v1 form. */
    static JSONObject content(Content c, Side side) throws JSONException {
        JSONObject j = new JSONObject().put("id", c.id).put("uuid", c.uuid).put("type", c.type)
                .put("created_at", c.createdAt).put("updated_at", c.updatedAt);
        if (side == null) {
            return j.put(c.type, c.text != null ? text(c.text) : image(c.image != null ? c.image : c.video, null));
        } else if (c.image != null) {
            return j.put("image_id", side.ref("images", c.image.id, image(c.image, side)));
        } else if (c.video != null) {
            return j.put("video_id", side.ref("videos", c.video.id, image(c.video, side)));
        }
        return j.put("text_fragment_id", side.ref("text_fragments", c.text.id, text(c.text)));
    }

    static JSONObject element(Element e, Side side) throws JSONException {
        Content c = e.content;
        JSONObject j = new JSONObject().put("id", e.id).put("layout_type", e.layoutType)
                .put("grid_size", pair("width", e.gridWidth, "height", e.gridHeight)).put("created_at", e.createdAt)
                .put("updated_at", e.updatedAt).put("zoom", e.zoom)
                .put("focalpoint", pair("x", e.focalX, "y", e.focalY));
        if (side == null) {
            return j.put("content", content(c, null));
        }
        j.put("media_asset_id", side.ref("media_assets", c.id, content(c, side)));
        return c.image != null ? j.put("image_id", c.image.id) : c.video != null ? j.put("video_id", c.video.id)
                : j.put("text_fragment_id", c.text.id);
    }

    // -- users, stories, comments, activity

    /** A user as the viewer sees it; side null gives the v1 form (USER1), else USER2. */
    JSONObject user(User u, User viewer, Side side) throws JSONException {
        int n = Integer.parseInt(u.id);
        long favorites = st.stories.values().stream().filter(s -> s.favoritedBy.containsKey(u.id)).count();
        long reposts = st.stories.values().stream().filter(s -> s.repostedBy.containsKey(u.id)).count();
        JSONObject j = new JSONObject().put("id", u.id).put("full_name", u.fullName).put("username", u.username)
                .put("bio", u.bio).put("website", u.website).put("profile_url", base + "/" + u.username)
                .put("authored_channel_id", n * 10 + 1).put("favorites_channel_id", n * 10 + 2)
                .put("reposts_channel_id", n * 10 + 3).put("follower_count", u.followers.size())
                .put("following_count", u.following.size()).put("stories_count", st.profileStories(u).size())
                .put("favorites_count", favorites).put("reposts_count", reposts)
                .put("is_admin", false).put("has_password", true).put("os_email_verified", u.emailVerified)
                .put("hidden_followers", false).put("allow_invites_from_strangers", u.allowStrangerInvites);
        if (u == viewer) {
            j.put("email", u.email).put("phone", u.phone);
        }
        boolean followingMe = u.following.contains(viewer.id), blockingMe = u.blocked.contains(viewer.id);
        boolean blocked = viewer.blocked.contains(u.id), followed = viewer.following.contains(u.id);
        if (side == null) {
            j.putOpt("avatar_image", u.avatar == null ? null : image(u.avatar, null));
            j.putOpt("cover_image", u.cover == null ? null : image(u.cover, null));
            return j.put("is_following_current_user", followingMe).put("is_blocking_current_user", blockingMe)
                    .put("is_blocked", blocked).put("followed_by_current_user", followed);
        }
        j.putOpt("avatar_image_id", u.avatar == null ? null : side.ref("images", u.avatar.id, image(u.avatar, side)));
        j.putOpt("cover_image_id", u.cover == null ? null : side.ref("images", u.cover.id, image(u.cover, side)));
        return j.put("user_state", pair("following_current_user", followingMe, "blocking_current_user", blockingMe)
                .put("blocked", blocked).put("followed", followed));
    }

    String userRef(User u, User viewer, Side side) throws JSONException {
        return side.ref("users", u.id, user(u, viewer, side));
    }

    JSONArray users(List<User> list, User viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (User u : list) {
            a.put(user(u, viewer, null));
        }
        return a;
    }

    /** A story (STORY1 when side is null); comment_count counts the comments of the space, or of the profile. */
    JSONObject story(Story s, User viewer, String spaceId, Side side) throws JSONException {
        User author = st.users.get(s.authorId);
        boolean favorited = s.favoritedBy.containsKey(viewer.id);
        JSONObject j = new JSONObject().put("id", s.id).put("uuid", s.uuid).put("title", s.title)
                .put("subtitle", s.subtitle).put("url", base + "/stories/" + s.id).put("short_url", base + "/s/" + s.id)
                .put("favorited_by_current_user", favorited)
                .put("reposted_by_current_user", s.repostedBy.containsKey(viewer.id))
                .put("comments_enabled", s.commentsEnabled).put("favorite_count", s.favoritedBy.size())
                .put("repost_count", s.repostedBy.size()).put("view_count", s.views)
                .put("comment_count", st.commentsOf(s, spaceId).size()).put("is_processing", false)
                .put("ready_version_exists", true).put("version_id", s.version).put("zoom", s.zoom)
                .put("focalpoint", pair("x", s.focalX, "y", s.focalY)).put("created_at", s.createdAt)
                .put("updated_at", s.updatedAt).put("sorted_at", Math.max(s.publishedAt, s.createdAt))
                .putOpt("published_time", s.publishedAt > 0 ? s.publishedAt : null);
        JSONArray elements = new JSONArray();
        for (Element e : s.elements) {
            elements.put(side == null ? element(e, null) : side.ref("elements", e.id, element(e, side)));
        }
        if (side == null) {
            return j.put("cover_media", content(s.cover, null)).put("elements", elements)
                    .put("user", user(author, viewer, null));
        }
        return j.put("cover_media_asset_id", side.ref("media_assets", s.cover.id, content(s.cover, side)))
                .put("element_ids", elements).put("user_id", userRef(author, viewer, side))
                .put("user_state", pair("favorited", favorited, "reposted", s.repostedBy.containsKey(viewer.id)));
    }

    JSONObject comment(Comment c, User viewer, Side side) throws JSONException {
        User author = st.users.get(c.userId);
        boolean favorited = c.favoritedBy.contains(viewer.id);
        JSONObject j = new JSONObject().put("id", c.id).put("content", c.content).put("created_at", c.createdAt)
                .put("favorites_count", c.favoritedBy.size()).put("favorited_by_current_user", favorited)
                .put("user_state", pair("favorited", favorited, "reported", false)).put("modifiers", c.modifiers)
                .put("story_id", c.storyId);
        return side != null ? j.put("user_id", userRef(author, viewer, side))
                : j.put("user_id", author.id).put("user", user(author, viewer, null));
    }

    JSONObject activity(Activity a, User viewer, Side side) throws JSONException {
        User actor = a.actorId == null ? null : st.users.get(a.actorId);
        JSONObject j = new JSONObject().put("id", a.id).put("type", a.type).put("activity_time", a.time)
                .put("unread", a.unread).put("message", pair("plain_text", a.text, "link", a.link));
        if (side == null) {
            return j.putOpt("user", actor == null ? null : user(actor, viewer, null)).putOpt("user_id", a.actorId)
                    .putOpt("image", a.image == null ? null : image(a.image, null));
        }
        return j.putOpt("user_id", actor == null ? null : userRef(actor, viewer, side))
                .putOpt("image_id", a.image == null ? null : side.ref("images", a.image.id, image(a.image, side)));
    }

    // -- spaces

    JSONObject space(Space sp, User viewer, String uploadBase, Side side) throws JSONException {
        boolean member = st.isMember(sp, viewer), admin = sp.admins.contains(viewer.id);
        JSONArray admins = new JSONArray();
        for (String id : sp.admins) {
            admins.put(userRef(st.users.get(id), viewer, side));
        }
        String image = sp.imagePath == null ? "" : (sp.imagePath.startsWith("/") ? uploadBase : "") + sp.imagePath;
        return new JSONObject().put("id", sp.id).put("title", sp.title).put("description", sp.description)
                .put("created_at", sp.createdAt).put("image_url", image).put("member_count", sp.members.size())
                .put("admin_count", sp.admins.size()).put("admin_ids", admins)
                .put("members_can_invite", sp.membersCanInvite).put("members_can_post", sp.membersCanPost)
                .put("members_can_comment", sp.membersCanComment)
                .put("members_can_view_members", sp.membersCanViewMembers)
                .put("user_state", new JSONObject().put("can_administrate", admin)
                        .put("can_invite", member && (admin || sp.membersCanInvite))
                        .put("can_post", member && (admin || sp.membersCanPost))
                        .put("can_comment", member && (admin || sp.membersCanComment))
                        .put("can_view_members", member && (admin || sp.membersCanViewMembers))
                        .put("muted_notifications", sp.muted.contains(viewer.id))
                        .put("pinned", sp.pinned.contains(viewer.id))
                        .put("unread_count", member ? st.unreadCount(sp, viewer) : 0));
    }

    JSONObject invite(Invite inv, User viewer, String uploadBase, Side side) throws JSONException {
        Space sp = st.spaces.get(inv.spaceId);
        JSONArray inviters = new JSONArray();
        for (String id : inv.inviterIds) {
            inviters.put(userRef(st.users.get(id), viewer, side));
        }
        return new JSONObject().put("id", inv.id).put("inviter_ids", inviters)
                .put("space_id", side.ref("spaces", sp.id, space(sp, viewer, uploadBase, side)))
                .put("created_at", inv.time);
    }

    // -- timelines

    /**
     * A v2 timeline. The app sends back the items of its previous answer and replaces its list
     * with each answer, so an answer is a prefix of the whole timeline: everything up to the last
     * item the client holds, plus the next page (no page when refresh_only asks only for what is
     * new at the top of a newest-first timeline). more_exist says whether anything is left.
     */
    JSONObject timeline(String id, List<Entry> all, boolean newestFirst, JSONObject body, User viewer, String spaceId)
            throws JSONException {
        JSONObject req = Json.obj(body, "timeline");
        JSONArray sent = Json.arr(req, "items");
        Set<String> known = new HashSet<>();
        for (int n = 0; sent != null && n < sent.length(); n++) {
            JSONObject item = sent.optJSONObject(n);
            if (item != null) {
                known.add(item.optString("id"));
                known.add(item.optString("resource_type") + ":" + item.optString("resource_id"));
            }
        }
        int size = req != null && req.optInt("size") > 0 ? req.optInt("size") : 20, last = -1;
        for (int n = 0; n < all.size(); n++) {
            Entry e = all.get(n);
            last = known.contains(id + ":" + e.type + ":" + e.id) || known.contains(e.type + ":" + e.id) ? n : last;
        }
        boolean refresh = req != null && req.optBoolean("refresh_only");
        int end = refresh && newestFirst && last >= 0 ? last + 1 : Math.min(all.size(), last + 1 + size);
        Side side = new Side();
        JSONArray ids = new JSONArray();
        for (Entry e : all.subList(0, end)) {
            String itemId = id + ":" + e.type + ":" + e.id;
            ids.put(side.ref("items", itemId, new JSONObject().put("id", itemId).put("resource_type", e.type)
                    .put("resource_id", e.id).put("updated_at", e.time)));
            if (e.type.equals("story")) {
                side.ref("stories", e.id, story(st.stories.get(e.id), viewer, spaceId, side));
            } else if (e.type.equals("comment")) {
                side.ref("comments", e.id, comment(st.comments.get(e.id), viewer, side));
            } else if (e.type.equals("user")) {
                userRef(st.users.get(e.id), viewer, side);
            } else {
                for (Activity a : st.activitiesOf(viewer)) {
                    if (a.id.equals(e.id)) {
                        side.ref("activity_items", a.id, activity(a, viewer, side));
                    }
                }
            }
        }
        JSONObject timeline = new JSONObject().put("id", id).put("item_ids", ids).put("more_exist", end < all.size());
        return v2("timeline", timeline, side);
    }
}
