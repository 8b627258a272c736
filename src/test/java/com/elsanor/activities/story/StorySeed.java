package com.elsanor.activities.story;

import static org.junit.Assert.assertTrue;

import com.elsanor.AppHost;
import com.elsanor.StorehouseApplication;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.util.Size;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

/**
 * Seeds the backend replacement through the app's own API: a signed-up user, and a story in a
 * space with a cover image, two block images, a styled text, a grid of an image and a video, and a
 * block video.
 */
final class StorySeed {

    /** What the media host serves for every video; images get a small PNG. */
    static final byte[] VIDEO = "not really an mp4".getBytes();

    private static int users;
    private static String media;

    /** A host for the story's images and videos, so that they load as on a device. */
    static synchronized String mediaHost() throws Exception {
        if (media == null) {
            java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(picture, "png", png);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = exchange.getRequestURI().getPath().endsWith(".mp4") ? VIDEO : png.toByteArray();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            media = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return media;
    }

    static StoreHouseAPI api() {
        StorehouseApplication app = (StorehouseApplication) RuntimeEnvironment.getApplication();
        assertTrue(AppHost.waitFor(app::isReady, 60000));
        return StorehouseApplication.getServiceLocator().getApi();
    }

    /** Signs up a new user and leaves the app logged in as them. */
    static StorehouseUser signUp(String name) throws Exception {
        api();
        if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() != null) {
            api().logout("device");
        }
        return api().signUp(name, "secret1", name.toLowerCase() + (++users) + "x" + System.nanoTime() + "@example.com", "device")
                .getUser();
    }

    static String createSpace(String title) throws Exception {
        Map<String, Object> space = new HashMap<>();
        space.put("title", title);
        space.put("members_can_comment", true);
        space.put("members_can_post", true);
        return api().createSpace(space).getID();
    }

    /** The story, whose text reads "Hello bold world" with "bold" in bold and "world" in italics. */
    static StorehouseStory createStory(Set<String> spaceIds) throws Exception {
        return createStory(spaceIds, image(mediaHost() + "cover.jpg"));
    }

    /** The same story, with the given cover. */
    static StorehouseStory createStory(Set<String> spaceIds, StorehouseContent cover) throws Exception {
        String base = mediaHost();
        Map<String, Object> story = new HashMap<>();
        story.put("title", "A walk");
        story.put("subtitle", "by the sea");
        story.put("cover_media", Map.of("type", cover.getType(), "id", cover.getID()));
        story.put("elements", List.of(
                element(image(base + "one.jpg"), "block", 6),
                element(image(base + "two.jpg"), "block", 6),
                Map.of("content", Map.of("type", "text", "text", Map.of("plain_text", "Hello bold world",
                        "text_style", "body", "alignment", "left", "modifiers", List.of(
                                Map.of("style", List.of("bold"), "range", List.of(6, 10)),
                                Map.of("style", List.of("italic"), "range", List.of(11, 16))))),
                        "grid_size", Map.of("width", 6, "height", 2), "layout_type", "block"),
                element(image(base + "three.jpg"), "grid", 3),
                element(video(base + "one.mp4", base + "one-poster.jpg"), "grid", 3),
                element(video(base + "two.mp4", base + "two-poster.jpg"), "block", 6)));
        return api().createStory(story, spaceIds);
    }

    private static StorehouseContent image(String url) throws Exception {
        return api().createImage(url, new Size(400, 300), "{}");
    }

    static StorehouseContent video(String url, String poster) throws Exception {
        return api().createVideo(url, new Size(640, 360), poster, new Size(640, 360), "{}");
    }

    private static Map<String, Object> element(StorehouseContent content, String layout, int width) {
        String type = content.getType();
        return Map.of("content", Map.of("type", type, "id", content.getID(), type, Map.of("id", content.getMedia().getID())),
                "grid_size", Map.of("width", width, "height", 2), "layout_type", layout);
    }
}
