/*
 * Checks that DefaultMediaServices, built over the test application and a shared thread pool,
 * caches downloaded images in memory and on disk, and keeps the login session across restarts. A
 * local HTTP server hands out one PNG and counts its requests, so the tests can tell a network
 * fetch from a cache hit. Each restart is a new DefaultMediaServices on the same application,
 * which therefore sees only what was persisted.
 */
package com.elsanor.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.persistence.PersistenceSimplex;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.data.resource.loader.AsyncResourceLoader;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's start, image loading and the stored session, through DefaultMediaServices. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultMediaServicesTest {

    /**
     * The pool is shared by the services under test and by the image loads, and it is shut down
     * after each test.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Counts the requests that reach the server; the cache test expects the count to stay at 1.
     */
    private final AtomicInteger served = new AtomicInteger();
    private HttpServer server;
    private String url;

    @Before
    public void serveAnImage() throws Exception {
        // A blank 40x30 RGB image is used; only its successful decoding matters, not its pixels.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port, which is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same bytes with status 200, and each request increments the counter.
        server.createContext("/", exchange -> {
            served.incrementAndGet();
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
    }

    @After
    public void stop() {
        server.stop(0);
        // shutdownNow interrupts any load still running, so its threads do not carry over into the
        // next test.
        executor.shutdownNow();
    }

    private DefaultMediaServices start() {
        // Each call builds a fresh instance, and the tests use that as an app restart.
        return new DefaultMediaServices(RuntimeEnvironment.getApplication(), executor, DefaultMediaServices.Environment.PROD);
    }

    private Bitmap load(AsyncResourceLoader<ImageRequest, Bitmap> loader) throws Exception {
        // The loader answers through a callback on a pool thread, so a latch turns the load into a
        // blocking call with a ten-second limit.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Bitmap> bitmap = new AtomicReference<>();
        ExecutorProvider group = () -> executor;
        AsyncImageLoader.load(executor, loader, group, new Callback<Void, ResourceResult<Bitmap>>() {
            @Override
            public Void call(ResourceResult<Bitmap> result) {
                bitmap.set(result.getValue());
                done.countDown();
                return null;
            }
        }, new ImageRequest(20, 15, url, false));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return bitmap.get();
    }

    @Test
    public void aSecondLoadComesFromTheMemoryCacheAndAfterARestartFromTheFileCache() throws Exception {
        AsyncResourceLoader<ImageRequest, Bitmap> loader = start().getImageLoader();

        assertNotNull(load(loader));
        assertNotNull(load(loader));
        // Two loads produce one request, so the second load came from the first instance's memory.
        assertEquals(1, served.get());

        // A new instance starts with empty memory, so a hit without a second request shows that
        // the image came from the file cache.
        assertNotNull(load(start().getImageLoader()));
        assertEquals(1, served.get());
    }

    @Test
    public void aStoredSessionIsRestoredAfterARestart() throws Exception {
        assertNull(start().getSessionManager().getSessionFromPersistance());

        start().getSessionManager().assignSession(new StorehouseSession("token-1", null, new ArrayList<String>()), new PersistenceSimplex("storehouse-factory"));

        StorehouseSession restored = null;
        // The session is stored asynchronously, so fresh instances poll for it every 50 ms, up to
        // 100 times (about five seconds); if it never appears, restored stays null and the
        // assertion throws.
        for (int i = 0; i < 100 && restored == null; i++) {
            Thread.sleep(50);
            restored = start().getSessionManager().getSessionFromPersistance();
        }
        assertEquals("token-1", restored.getAuthToken());
    }
}
