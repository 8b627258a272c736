// A replacement for the app's REST backend, for tests and local runs: the state, kept in memory.
package com.elsanor.stubs.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Everything the backend knows. Not thread-safe: callers hold the instance's lock. */
final class Store {

    static final class User {
        String id, email, password, fullName, username, bio = "", website = "", phone = "";
        Image avatar, cover;
        boolean allowStrangerInvites = true, emailVerified;
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> followers = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final Set<String> unseenModals = new LinkedHashSet<>();
        final Map<String, Boolean> notifications = new LinkedHashMap<>();
        final Map<String, JSONObject> linkedAccounts = new LinkedHashMap<>();
        final Map<String, String> devices = new LinkedHashMap<>(); // device id -> push token
    }

    static final class Session {
        String token, userId, deviceId;
    }

    static class Image {
        String id, url;
        int width, height;
    }

    static final class Video extends Image {
        Image poster;
    }

    static final class Text {
        String id, plain = "", style = "", alignment = "";
        JSONArray modifiers = new JSONArray();
    }

    /** A media asset: one image, video or text, as registered by the app. */
    static final class Content {
        String id, uuid, type, ownerId;
        Image image;
        Video video;
        Text text;
        long createdAt, updatedAt;
    }

    static final class Element {
        String id, layoutType = "";
        int gridWidth = 1, gridHeight = 1;
        Content content;
        double zoom = 1, focalX = 0.5, focalY = 0.5;
        long createdAt, updatedAt;
    }

    static final class Story {
        String id, uuid, authorId, title = "", subtitle = "";
        Content cover;
        double zoom = 1, focalX = 0.5, focalY = 0.5;
        List<Element> elements = new ArrayList<>();
        long createdAt, updatedAt, publishedAt;
        int version, views;
        boolean onProfile, commentsEnabled = true;
        final Map<String, Long> favoritedBy = new LinkedHashMap<>(); // user -> when
        final Map<String, Long> repostedBy = new LinkedHashMap<>();
        final Map<String, Long> spaces = new LinkedHashMap<>(); // space -> when added
    }

    static final class Comment {
        String id, storyId, spaceId, userId, content;
        JSONArray modifiers = new JSONArray();
        long createdAt;
        final Set<String> favoritedBy = new LinkedHashSet<>();
    }

    static final class Activity {
        String id, ownerId, type, actorId, text, link;
        Image image;
        long time;
        boolean unread = true;
    }

    static final class Space {
        String id, title = "", description = "", imagePath;
        long createdAt;
        boolean membersCanInvite = true, membersCanPost = true, membersCanComment = true, membersCanViewMembers = true;
        final Map<String, Long> members = new LinkedHashMap<>(); // user -> when joined
        final Set<String> admins = new LinkedHashSet<>();
        final Set<String> muted = new HashSet<>();
        final Set<String> pinned = new HashSet<>();
        final Map<String, Long> lastViewed = new HashMap<>();
        final Map<String, Invite> invites = new LinkedHashMap<>(); // invitee -> invite
    }

    static final class Invite {
        String id, spaceId;
        final List<String> inviterIds = new ArrayList<>();
        long time;
    }

    static final class Upload {
        String contentType;
        byte[] data;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Story> stories = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, Space> spaces = new LinkedHashMap<>();
    final Map<String, Content> contents = new HashMap<>();
    final List<Activity> activities = new ArrayList<>();
    final Map<String, Upload> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long sequence;
    int stateVersion;

    String nextId() {
        stateVersion++;
        return Long.toString(++sequence);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // -- users

    User userByEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(("" + email).trim())).findFirst()
                .orElse(null);
    }

    User userByUsername(String name) {
        return users.values().stream().filter(u -> u.username.equalsIgnoreCase(("" + name).trim())).findFirst()
                .orElse(null);
    }

    /** A username that is free, made from the wanted text. */
    String freeUsername(String wanted) {
        String base = wanted.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if (base.length() < 3) {
            base = "user" + base;
        }
        base = base.substring(0, Math.min(base.length(), 24));
        String name = base;
        for (int n = 2; userByUsername(name) != null; n++) {
            name = base + n;
        }
        return name;
    }

    boolean eitherBlocks(User a, User b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    void follow(User me, User target) {
        me.following.add(target.id);
        target.followers.add(me.id);
    }

    void unfollow(User me, User target) {
        me.following.remove(target.id);
        target.followers.remove(me.id);
    }

    /** The app's contact hash (HashUtil.hashed): SHA-1 hex of rot13(pepper) + value. */
    static String contactHash(String value) {
        StringBuilder noise = new StringBuilder();
        for (char c : "ZusnONXQRACCfCgLeSUdWEbnX6kQUnhMdUaZu6EYqicphTasAN".toCharArray()) {
            char a = Character.isLowerCase(c) ? 'a' : 'A';
            noise.append(Character.isLetter(c) ? (char) (a + (c - a + 13) % 26) : c);
        }
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest((noise + value).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hashes under which a user's address-book entry could have been uploaded. */
    static Set<String> hashesOf(User u) {
        Set<String> out = new HashSet<>();
        out.add(contactHash(u.email));
        out.add(contactHash(u.email.toLowerCase(Locale.ROOT)));
        if (!u.phone.isEmpty()) {
            out.add(contactHash(u.phone));
            out.add(contactHash(u.phone.replaceAll("[^0-9+]", "")));
        }
        return out;
    }

    // -- activity

    /** Adds an item to the owner's activity, unless the actor is the owner or one blocks the other. */
    void activity(User owner, String type, User actor, String text, String link, Image image) {
        if (owner == null || (actor != null && (owner == actor || eitherBlocks(owner, actor)))) {
            return;
        }
        Activity a = new Activity();
        a.id = nextId();
        a.ownerId = owner.id;
        a.type = type;
        a.actorId = actor == null ? null : actor.id;
        a.text = text;
        a.link = link;
        a.image = image != null ? image : actor != null ? actor.avatar : null;
        a.time = now();
        activities.add(a);
    }

    /** The user's activity, newest first. */
    List<Activity> activitiesOf(User u) {
        List<Activity> out = new ArrayList<>(activities);
        out.removeIf(a -> !a.ownerId.equals(u.id));
        Collections.reverse(out);
        return out;
    }

    // -- stories, comments and spaces

    boolean isMember(Space s, User u) {
        return s.members.containsKey(u.id);
    }

    boolean canSee(User viewer, Story s) {
        User author = users.get(s.authorId);
        if (author == viewer) {
            return true;
        }
        for (String sid : s.spaces.keySet()) {
            Space sp = spaces.get(sid);
            if (sp != null && (isMember(sp, viewer) || sp.invites.containsKey(viewer.id))) {
                return true;
            }
        }
        return s.onProfile && !eitherBlocks(author, viewer);
    }

    /** Stories on the author's profile, newest first. */
    List<Story> profileStories(User author) {
        List<Story> out = new ArrayList<>(stories.values());
        out.removeIf(s -> !s.onProfile || !s.authorId.equals(author.id));
        out.sort((a, b) -> a.publishedAt != b.publishedAt ? Long.compare(b.publishedAt, a.publishedAt)
                : Long.compare(Long.parseLong(b.id), Long.parseLong(a.id)));
        return out;
    }

    /** Comments of a story in one place (a space, or the author's profile when spaceId is null), oldest first. */
    List<Comment> commentsOf(Story s, String spaceId) {
        List<Comment> out = new ArrayList<>(comments.values());
        out.removeIf(c -> !c.storyId.equals(s.id) || !Objects.equals(spaceId, c.spaceId));
        return out;
    }

    void deleteStory(Story s) {
        stories.remove(s.id);
        comments.values().removeIf(c -> c.storyId.equals(s.id));
        stateVersion++;
    }

    void deleteSpace(Space sp) {
        spaces.remove(sp.id);
        for (Story s : stories.values()) {
            s.spaces.remove(sp.id);
        }
        comments.values().removeIf(c -> sp.id.equals(c.spaceId));
        stateVersion++;
    }

    /** Removes a member; the oldest member becomes admin when the last admin goes, and an empty space is deleted. */
    void removeMember(Space sp, String userId) {
        sp.members.remove(userId);
        sp.admins.remove(userId);
        sp.muted.remove(userId);
        sp.pinned.remove(userId);
        if (sp.members.isEmpty()) {
            deleteSpace(sp);
        } else if (sp.admins.isEmpty()) {
            sp.admins.add(sp.members.keySet().iterator().next());
        }
        stateVersion++;
    }

    /** Stories added to the space by others since the user last viewed it. */
    int unreadCount(Space sp, User u) {
        long seen = sp.lastViewed.getOrDefault(u.id, sp.members.getOrDefault(u.id, 0L));
        return (int) stories.values().stream()
                .filter(s -> s.spaces.getOrDefault(sp.id, 0L) > seen && !s.authorId.equals(u.id)).count();
    }

    int pendingInvites(User u) {
        return (int) spaces.values().stream().filter(sp -> sp.invites.containsKey(u.id)).count();
    }
}
