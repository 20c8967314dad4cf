/*
 * PlayerFilterStore.refreshIfStale is tested against a temporary folder, the fixed clock NOW and a
 * loopback HTTPS server. Each of three lists is cached as name.txt plus name.properties, holding
 * fetchedAt and an optional etag. Stale lists are fetched, and the callback gets whether any body
 * changed and all bodies joined by newlines in a fixed order.
 */
package com.calvavel.pl.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvavel.pl.LoopbackHttps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The filter cache's rules: age, 304, failed answers, size limit, order of the joined lists. */
public class PlayerFilterStoreTest {
  private static final String EASYLIST = "easylist.to/easylist/easylist.txt";
  private static final String PRIVACY = "easylist.to/easylist/easyprivacy.txt";
  private static final String POLISH =
    "raw.githubusercontent.com/MajkiIT/polish-ads-filter/master/polish-adblock-filters/adblock.txt";
  private static final long NOW = 1_800_000_000_000L;
  /**
   * OLD is exactly MAX_AGE_MS before NOW, so OLD counts as stale and OLD + 1 as fresh.
   */
  private static final long OLD = NOW - PlayerFilterStore.MAX_AGE_MS;

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private boolean changed;
  private String rules;

  @Before
  public void startServer() throws IOException {
    LoopbackHttps.start();
  }

  private File file(String name) {
    return new File(folder.getRoot(), "player-filters/" + name);
  }

  private void cache(String name, String body, long fetchedAt, String etag) throws IOException {
    file(name).getParentFile().mkdirs();
    Files.write(file(name + ".txt").toPath(), body.getBytes(StandardCharsets.UTF_8));
    Properties metadata = new Properties();
    metadata.setProperty("fetchedAt", Long.toString(fetchedAt));
    if (etag != null) metadata.setProperty("etag", etag);
    try (FileOutputStream output = new FileOutputStream(file(name + ".properties"))) {
      metadata.store(output, null);
    }
  }

  private Properties metadata(String name) throws IOException {
    Properties metadata = new Properties();
    try (FileInputStream input = new FileInputStream(file(name + ".properties"))) {
      metadata.load(input);
    }
    return metadata;
  }

  private void refresh() {
    // Runnable::run does the refresh on the calling thread, so changed and rules are set when
    // refresh returns.
    new PlayerFilterStore(folder.getRoot(), NOW).refreshIfStale(Runnable::run, (cacheChanged, all) -> {
      changed = cacheChanged;
      rules = all;
    });
  }

  @Test
  public void aCacheIsStaleAtExactlySevenDaysAndListsJoinInTheirOrder() throws IOException {
    cache("easylist", "||a.example^", OLD + 1, null);
    cache("easyprivacy", "||b.example^", OLD, null);
    cache("polish", "||c.example^", NOW, null);
    LoopbackHttps.reply(EASYLIST, 200, "||new-a.example^");
    LoopbackHttps.reply(PRIVACY, 200, "||new-b.example^");
    LoopbackHttps.reply(POLISH, 200, "||new-c.example^");
    refresh();
    assertTrue(changed);
    // easylist at OLD + 1 keeps its body, easyprivacy at OLD is fetched, and polish at NOW is
    // kept. They are joined in that order.
    assertEquals("||a.example^\n||new-b.example^\n||c.example^", rules);
    // A successful fetch stamps fetchedAt with the store's clock.
    assertEquals(Long.toString(NOW), metadata("easyprivacy").getProperty("fetchedAt"));
  }

  @Test
  public void notModifiedKeepsTheBodyAndAnEmptyBodyIsRefused() throws IOException {
    cache("easylist", "||a.example^", OLD, "\"v1\"");
    cache("easyprivacy", "||b.example^", OLD, null);
    cache("polish", "||c.example^", NOW, null);
    // 304 is sent only when If-None-Match carries the stored etag. A 200 would bring in x.example
    // and show that the validator was not sent.
    LoopbackHttps.answers.put("/" + EASYLIST, exchange -> LoopbackHttps.send(exchange,
      "\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200, "||x.example^"));
    // A body that is only whitespace is refused, so the old body and its old fetchedAt stay and
    // the list remains stale.
    LoopbackHttps.reply(PRIVACY, 200, "  \n");
    refresh();
    // Neither the 304 nor the refused body changes any list's body.
    assertFalse(changed);
    assertEquals("||a.example^\n||b.example^\n||c.example^", rules);
    // The 304 restarts the age and keeps the validator.
    assertEquals(Long.toString(NOW), metadata("easylist").getProperty("fetchedAt"));
    assertEquals("\"v1\"", metadata("easylist").getProperty("etag"));
    assertEquals(Long.toString(OLD), metadata("easyprivacy").getProperty("fetchedAt"));
  }

  @Test
  public void failedSourcesKeepTheirCacheAndDoNotStopTheOthers() throws IOException {
    // polish has no cache, so its fetched body is what makes changed true.
    cache("easylist", "||a.example^", OLD, null);
    cache("easyprivacy", "||b.example^", OLD, null);
    LoopbackHttps.reply(EASYLIST, 500, "||x.example^");
    // One byte over the 8 MiB limit.
    LoopbackHttps.reply(PRIVACY, 200, "!".repeat(8 * 1024 * 1024 + 1));
    LoopbackHttps.reply(POLISH, 200, "||c.example^");
    refresh();
    assertTrue(changed);
    // The 500 answer and the oversized body keep their cached bodies, and polish is still fetched
    // after both failures.
    assertEquals("||a.example^\n||b.example^\n||c.example^", rules);
  }
}
