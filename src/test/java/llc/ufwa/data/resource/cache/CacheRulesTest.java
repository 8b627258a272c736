/*
 * Checks MemoryCache eviction and the disk caches from CacheFactory: values survive opening a new
 * cache on the same directory, and the stream cache empties once past its budget. Each disk test
 * gets a fresh TemporaryFolder directory, so only its own writes are there.
 */
package llc.ufwa.data.resource.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import llc.ufwa.data.resource.SizeCalculator;
import llc.ufwa.io.StreamUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheRulesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void memoryCacheEvictsTheLeastRecentlyUsedPastItsSize() throws Exception {
    // With a limit of 10, three 4-byte values overflow; reading a before c is put leaves b least
    // recently used, so b is the one evicted.
    final MemoryCache<String, byte[]> cache = new MemoryCache<>(new SizeCalculator(), 10);
    cache.put("a", new byte[4]);
    cache.put("b", new byte[4]);
    cache.get("a");
    cache.put("c", new byte[4]);

    assertTrue(cache.containsKey("a"));
    assertFalse(cache.containsKey("b"));
    assertTrue(cache.containsKey("c"));
  }

  @Test
  public void stringCacheKeepsAValueAcrossANewInstanceAndMissesUnknownKeys() throws Exception {
    final File dir = folder.newFolder();
    CacheFactory.<String>createStringCache(dir).put("user.session", "token-1");

    // A second instance over the same directory has to read the value back from disk; an unknown
    // key gives null and is not contained.
    final MutableCache<String, String> reopened = CacheFactory.createStringCache(dir);
    assertEquals("token-1", reopened.get("user.session"));
    assertNull(reopened.get("other"));
    assertFalse(reopened.containsKey("other"));
  }

  @Test
  public void streamCacheKeepsCollidingKeysApartAcrossANewInstance() throws Exception {
    final File dir = folder.newFolder();
    // A budget of one 64 KiB slot puts every key in the same bucket.
    final MutableCache<String, InputStream> cache = CacheFactory.createStreamCache(dir, 64 * 1024);
    cache.put("http://x/1.png", stream("one"));
    cache.put("http://x/2.png", stream("two"));
    // Only one of the two keys in the shared bucket is removed; the reopened cache must see both
    // the removal and the surviving neighbour.
    cache.remove("http://x/1.png");

    final MutableCache<String, InputStream> reopened = CacheFactory.createStreamCache(dir, 64 * 1024);
    assertNull(reopened.get("http://x/1.png"));
    assertArrayEquals("two".getBytes(StandardCharsets.UTF_8), StreamUtil.readAll(reopened.get("http://x/2.png")));
  }

  @Test
  public void streamCacheIsClearedWhenItPassesItsBudget() throws Exception {
    final MutableCache<String, InputStream> cache = CacheFactory.createStreamCache(folder.newFolder(), 64 * 1024);
    cache.put("small", stream("kept"));
    assertTrue(cache.containsKey("small"));

    // 70 KiB alone passes the 64 KiB budget, and afterwards the earlier small entry is gone.
    cache.put("big", new ByteArrayInputStream(new byte[70 * 1024]));
    assertFalse(cache.containsKey("small"));
  }

  private static InputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

}
