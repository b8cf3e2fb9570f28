/*
 * Runs the BrinoLin plug-in end to end against one tracker shared by every test on a loopback
 * port. Each start() builds a new server and loads the plug-in from the test class path into a
 * temporary plugins folder. State crosses runs only through config.yml and pending-events.json
 * under plugins/BrinoLin, so tests write those files before start() and read them after stop.
 * Asynchronous outcomes are awaited with until() and read from captured log messages or the
 * tracker's recorded heartbeats.
 */
package com.brinolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tracker.Tracker;

/** The plug-in in the stand-in server, talking to the stand-in tracker on a loopback port. */
class BrinoLinPluginTest {
  static final Tracker tracker;
  static final List<String> logs = new CopyOnWriteArrayList<>();

  static {
    // Port 0 lets the system pick a free port, and the origin property is set before any test
    // loads the plug-in; a static initializer cannot throw a checked exception, hence the
    // wrapping.
    try { tracker = new Tracker(0); } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    System.setProperty("brinolin.origin", "http://127.0.0.1:" + tracker.server.getAddress().getPort());
    // The plug-in's logger passes its records up to the root logger by default, so this handler
    // keeps each bare message for logged().
    Logger.getLogger("").addHandler(new ConsoleHandler() {
      @Override public void publish(LogRecord record) { logs.add(record.getMessage()); }
    });
  }

  /**
   * A fresh folder for each test, which survives every start() and stop within that test.
   */
  @TempDir Path plugins;
  Bukkit server;

  void start() throws Exception {
    logs.clear();
    server = new Bukkit();
    server.load(getClass().getClassLoader(), plugins.toFile());
  }

  Path file(String name) throws Exception { return Files.createDirectories(plugins.resolve("BrinoLin")).resolve(name); }

  /**
   * The token has the 43-character shape the tracker issues, but the tracker never issued it.
   */
  void linked() throws Exception { Files.writeString(file("config.yml"), "token: " + "t".repeat(43)); }

  void link() throws Exception {
    server.console("brinolin link " + tracker.issue());
    until(() -> logged("Linked successfully."));
  }

  /** Saves a queue of events named p0, p1, ... */
  void save(int count, Instant at) throws Exception {
    JsonArray saved = new JsonArray();
    // Gson parses leniently, so the single quotes and the bare p0 are accepted, and p0 becomes the
    // string "p0".
    for (int i = 0; i < count; i++) saved.add(JsonParser.parseString("{eventId: '" + UUID.randomUUID() + "', name: p" + i + ", at: '" + at + "'}"));
    Files.writeString(file("pending-events.json"), saved.toString());
  }

  JsonArray queue() throws Exception { return JsonParser.parseString(Files.readString(file("pending-events.json"))).getAsJsonArray(); }

  static String fields(JsonElement element, String... keys) {
    String text = "";
    for (String key : keys) text += " " + element.getAsJsonObject().get(key).getAsString();
    return text.trim();
  }

  static String offline(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()).toString(); }

  /** Ticks until done holds, for up to 10 seconds. */
  void until(BooleanSupplier done) throws Exception {
    // 500 rounds of 20 ms bound the wait at 10 seconds; each round ticks once so scheduled tasks
    // run on this thread, and the last assert fails on timeout.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { server.tick(); Thread.sleep(20); }
    assertTrue(done.getAsBoolean());
  }

  /** An unlinked plug-in queues nothing: a join, then stop, leaves the saved queue empty. */
  void assertJoinIsNotQueued() throws Exception {
    server.console("join Alice");
    server.console("stop");
    assertEquals("[]", queue().toString());
  }

  boolean logged(String start) { return logs.stream().anyMatch(message -> message.startsWith(start)); }

  @Test void enableAndDisableKeepTheSavedQueue() throws Exception {
    linked();
    save(1, Instant.now());
    String saved = queue().toString();
    // Neither run ticks the server, so no scheduled work, such as a heartbeat with the unissued
    // token, can touch the queue between enable and disable.
    for (int run = 0; run < 2; run++) {
      start();
      assertTrue(logged("Ready. Link using the server console"));
      server.console("stop");
      assertEquals(saved, queue().toString());
    }
  }

  @Test void joinAndQuitAreQueuedOnlyWhileLinked() throws Exception {
    start();
    assertJoinIsNotQueued();
    linked();
    start();
    server.console("join Alice");
    server.console("quit Alice");
    JsonArray events = queue();
    assertEquals(2, events.size());
    // startsWith, because eventId and at come last and differ on every run.
    assertTrue(fields(events.get(0), "kind", "name", "edition", "id", "eventId", "at").startsWith("join Alice java " + offline("Alice")));
    assertTrue(fields(events.get(1), "kind", "name", "edition", "id", "eventId", "at").startsWith("leave Alice java " + offline("Alice")));
  }

  @Test void queueIsCappedAt2000Events() throws Exception {
    linked();
    // 2001 saved events plus one join; the checks want 2000 entries, with p0 gone and the join
    // last.
    save(2001, Instant.now());
    start();
    server.console("join Alice");
    JsonArray events = queue();
    assertEquals(2000, events.size());
    assertEquals("p1", fields(events.get(0), "name"));
    assertEquals("Alice", fields(events.get(1999), "name"));
  }

  @Test void linkStoresTokenAndServerId() throws Exception {
    start();
    link();
    // (?s) lets .* cross line breaks; a token is 43 URL-safe Base64 characters and serverId a
    // 36-character UUID, as the tracker makes them.
    assertTrue(Files.readString(file("config.yml")).matches("(?s).*token: [\\w-]{43}.*serverId: [0-9a-f-]{36}.*"));
  }

  @Test void linkRefusesOtherSendersMalformedAndUnknownCodes() throws Exception {
    start();
    List<String> replies = new CopyOnWriteArrayList<>();
    // The bare lambda is neither console type and must be refused; each cast picks which sender
    // interface the reply lambda implements.
    server.command(replies::add, "brinolin link " + tracker.issue());
    server.command((ConsoleCommandSender) replies::add, "brinolin link short");
    assertEquals(List.of("Use the server console only.", "Usage: brinolin link <pairing-code>"), replies);
    // A well-formed code the tracker never issued gets a 400 from it, so the failure shows only in
    // the log.
    server.command((RemoteConsoleCommandSender) replies::add, "brinolin link " + "x".repeat(43));
    until(() -> logged("Link failed."));
    assertJoinIsNotQueued();
  }

  @Test void heartbeatDeliversPlayersAndFreshEvents() throws Exception {
    start();
    link();
    server.console("stop");
    // 86,401 seconds is one day and one second, so this saved event is older than a day and must
    // be left out of the heartbeat.
    save(1, Instant.now().minusSeconds(86_401));
    start();
    server.console("join Alice");
    tracker.heartbeats.clear();
    until(() -> !tracker.heartbeats.isEmpty());
    assertEquals("Alice", fields(tracker.heartbeats.get(0).getAsJsonArray("players").get(0), "name"));
    JsonArray events = tracker.heartbeats.get(0).getAsJsonArray("events");
    assertEquals(1, events.size());
    assertEquals("join Alice", fields(events.get(0), "kind", "name"));
    until(() -> { try { return queue().isEmpty(); } catch (Exception e) { return false; } });
  }

  @Test void unknownTokenUnlinks() throws Exception {
    linked();
    start();
    // The tracker answers 401 to the unissued token, after which the plug-in must stop queuing.
    until(() -> logged("Integration revoked."));
    assertJoinIsNotQueued();
  }

  @Test void bedrockPlayersAreReportedByXuid() throws Exception {
    linked();
    start();
    // 9223372036854775808 is 2^63, one past Long.MAX_VALUE; read as an unsigned 64-bit value it is
    // 0x8000000000000000, the low half of the expected UUID.
    server.console("join Steve 9223372036854775808");
    server.console("join Alex");
    server.console("join Bad notanumber");
    JsonArray events = queue();
    assertEquals("00000000-0000-0000-8000-000000000000 bedrock", fields(events.get(0), "id", "edition"));
    assertEquals(offline("Alex") + " java", fields(events.get(1), "id", "edition"));
    assertEquals(offline("Bad") + " java", fields(events.get(2), "id", "edition"));
  }
}
