/*
 * Records player join and leave events, keeps them in a file on disk, and regularly posts them
 * with a list of online players to a remote HTTP service once a token is set. A console command
 * trades a pairing code for that token. The event handlers and the timer run on the server thread
 * and share the pending list under this instance's lock. HTTP calls run on one daemon network
 * thread, and the inFlight flag lets only one request, heartbeat or pairing, be outstanding at a
 * time.
 */
package com.brinolin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class BrinoLinPlugin extends JavaPlugin implements Listener {
  /**
   * Base URL for every request, which the system property can override; request paths are appended
   * to it as is.
   */
  private static final String ORIGIN = System.getProperty("brinolin.origin", "https://activity-tracker.example");
  private final Gson gson = new Gson();
  /**
   * Pending event objects, capped at 2000, changed only while holding this instance's monitor and
   * mirrored to the queue file by persist.
   */
  private final List<JsonObject> pending = new ArrayList<>();
  /**
   * Set before a request goes to the network thread and cleared in that task's finally block, or
   * on any early exit before submission, so heartbeats and pairing never overlap.
   */
  private final AtomicBoolean inFlight = new AtomicBoolean(false);
  /**
   * A single thread runs requests one after another; as a daemon it does not keep the JVM alive.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "BrinoLin-network");
    t.setDaemon(true);
    return t;
  });
  private final HttpClient http = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(5))
      .followRedirects(HttpClient.Redirect.NEVER)
      .build();

  /**
   * Empty means unlinked: no events are recorded and heartbeats are skipped. It is volatile
   * because the network thread clears it on a 401 while the server thread reads it.
   */
  private volatile String token = "";
  private Path queueFile;

  @Override public void onEnable() {
    saveDefaultConfig();
    token = getConfig().getString("token", "");
    queueFile = getDataFolder().toPath().resolve("pending-events.json");
    try {
      // A queue file larger than 1 MiB is not loaded, and at most 2000 events are restored, the
      // same cap that event enforces.
      if (Files.exists(queueFile) && Files.size(queueFile) <= 1_048_576) {
        JsonArray data = JsonParser.parseString(Files.readString(queueFile)).getAsJsonArray();
        for (JsonElement event : data) {
          if (pending.size() >= 2000) break;
          pending.add(event.getAsJsonObject());
        }
      }
    } catch (Exception e) { getLogger().warning("Could not read pending events; existing file retained."); }
    // config.yml can hold the token, so it is limited to owner read and write where the file
    // system supports POSIX permissions.
    privateFile(getDataFolder().toPath().resolve("config.yml"));
    Bukkit.getPluginManager().registerEvents(this, this);
    // The first snapshot runs after 100 ticks and then every 600 ticks, which is 5 s and 30 s at
    // 20 ticks per second.
    Bukkit.getScheduler().runTaskTimer(this, this::sendSnapshot, 100L, 600L);
    getLogger().info("Ready. Link using the server console: brinolin link <pairing-code>");
  }

  /**
   * Writes the queue before stopping so unsent events survive a restart; shutdownNow interrupts
   * any request in progress.
   */
  @Override public void onDisable() { persist(); network.shutdownNow(); }

  private void privateFile(Path path) {
    // File systems without POSIX attributes throw here, and that failure is ignored.
    try { Files.setPosixFilePermissions(path, Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)); } catch (Exception ignored) {}
  }

  /**
   * Writes a temporary file first and then moves it over the queue file, so a failed write leaves
   * the earlier queue in place.
   */
  private synchronized void persist() {
    try {
      Files.createDirectories(getDataFolder().toPath());
      Path temp = queueFile.resolveSibling("pending-events.tmp");
      Files.writeString(temp, gson.toJson(pending));
      privateFile(temp);
      Files.move(temp, queueFile, StandardCopyOption.REPLACE_EXISTING);
      privateFile(queueFile);
    } catch (Exception e) { getLogger().warning("Could not persist pending events."); }
  }

  private JsonObject identity(Player player) {
    UUID id = player.getUniqueId();
    String edition = "java";
    // Floodgate is optional; when present, Bedrock players are identified by their XUID
    try {
      Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
      Object api = apiClass.getMethod("getInstance").invoke(null);
      Object bedrock = apiClass.getMethod("getPlayer", UUID.class).invoke(api, id);
      if (bedrock != null) {
        Class<?> playerClass = Class.forName("org.geysermc.floodgate.api.player.FloodgatePlayer");
        String xuid = (String) playerClass.getMethod("getXuid").invoke(bedrock);
        // The XUID is parsed as unsigned decimal into the low 64 bits of a UUID whose high bits
        // are zero, so XUID 255 becomes 00000000-0000-0000-0000-0000000000ff.
        id = new UUID(0, Long.parseUnsignedLong(xuid));
        edition = "bedrock";
      }
    } catch (ClassNotFoundException ignored) {
    } catch (Exception e) { getLogger().warning("Bedrock identity unavailable; retaining server UUID."); }
    JsonObject result = new JsonObject();
    result.addProperty("id", id.toString());
    result.addProperty("name", player.getName());
    result.addProperty("edition", edition);
    return result;
  }

  /**
   * Builds an event with a random eventId, which is later used to match delivered events, and
   * persists the queue after each addition.
   */
  private synchronized void event(Player player, String kind) {
    if (token.isEmpty()) return;
    JsonObject event = identity(player);
    event.addProperty("eventId", UUID.randomUUID().toString());
    event.addProperty("kind", kind);
    event.addProperty("at", Instant.now().toString());
    // When the list is full, the oldest entry is removed, so it stays at 2000.
    if (pending.size() >= 2000) { pending.remove(0); getLogger().warning("Pending activity limit reached; oldest event dropped."); }
    pending.add(event);
    persist();
  }

  @EventHandler(priority = EventPriority.MONITOR) public void join(PlayerJoinEvent event) { event(event.getPlayer(), "join"); }
  @EventHandler(priority = EventPriority.MONITOR) public void leave(PlayerQuitEvent event) { event(event.getPlayer(), "leave"); }

  /**
   * Runs on the server thread from the timer. It drops events older than 24 hours or with a
   * timestamp that cannot be parsed, then builds a payload of up to 500 online players and the
   * oldest 200 pending events.
   */
  private synchronized void sendSnapshot() {
    if (token.isEmpty() || !inFlight.compareAndSet(false, true)) return;
    try {
      pending.removeIf(event -> {
        try { return Instant.parse(event.get("at").getAsString()).isBefore(Instant.now().minusSeconds(86_400)); }
        catch (Exception e) { return true; }
      });
      JsonArray players = new JsonArray();
      for (Player player : Bukkit.getOnlinePlayers()) {
        if (players.size() >= 500) break;
        players.add(identity(player));
      }
      // Copies the batch so the network thread still holds exactly what was sent while new events
      // are appended.
      List<JsonObject> events = new ArrayList<>(pending.subList(0, Math.min(200, pending.size())));
      JsonObject body = new JsonObject();
      body.addProperty("version", 1);
      body.addProperty("sentAt", Instant.now().toString());
      body.add("players", players);
      body.add("events", gson.toJsonTree(events));
      String payload = gson.toJson(body);
      // Captures the token now, so a revocation or relink during the request does not change the
      // key it uses.
      String key = token;
      // A payload over 131,000 characters is not sent; the flag is released here because no
      // network task will clear it.
      if (payload.length() > 131_000) { inFlight.set(false); getLogger().warning("Activity payload exceeds limit; batch deferred."); return; }
      network.submit(() -> {
        try {
          HttpResponse<String> response = post("/api/plugin/heartbeat", payload, key);
          if (response.statusCode() == 200) {
            synchronized (this) {
              // Removes events by eventId rather than by position, since events may have been
              // pruned, dropped or added while the request was in flight.
              Set<String> delivered = new HashSet<>();
              for (JsonObject event : events) delivered.add(event.get("eventId").getAsString());
              pending.removeIf(event -> delivered.contains(event.get("eventId").getAsString()));
              persist();
            }
          } else if (response.statusCode() == 401) {
            // Clearing the token in memory stops further heartbeats and event recording until the
            // server is linked again.
            token = "";
            getLogger().warning("Integration revoked. Relink from your BrinoLin account.");
          } else getLogger().warning("Activity delivery deferred (HTTP " + response.statusCode() + ").");
        } catch (Exception ignored) { getLogger().warning("Activity delivery unavailable; retrying next heartbeat."); }
        finally { inFlight.set(false); }
      });
    } catch (Exception e) { inFlight.set(false); getLogger().warning("Could not prepare activity snapshot."); }
  }

  private HttpResponse<String> post(String path, String payload, String key) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ORIGIN + path))
        .timeout(Duration.ofSeconds(10))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(payload));
    // Pairing passes an empty key, so no Authorization header is sent for it.
    if (!key.isEmpty()) request.header("Authorization", "Bearer " + key);
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Only the local or remote console may run this, since the command stores a credential.
    if (!(sender instanceof ConsoleCommandSender) && !(sender instanceof RemoteConsoleCommandSender)) {
      sender.sendMessage("Use the server console only."); return true;
    }
    // The pairing code must be exactly 43 letters, digits, underscores or hyphens; the returned
    // token is checked the same way.
    if (args.length != 2 || !args[0].equalsIgnoreCase("link") || !args[1].matches("[A-Za-z0-9_-]{43}")) {
      sender.sendMessage("Usage: brinolin link <pairing-code>"); return true;
    }
    if (!inFlight.compareAndSet(false, true)) { sender.sendMessage("A request is in progress; try again shortly."); return true; }
    JsonObject body = new JsonObject(); body.addProperty("code", args[1]); String payload = gson.toJson(body);
    network.submit(() -> {
      try {
        HttpResponse<String> response = post("/api/plugin/pair", payload, "");
        // Rejects non-200 responses and bodies over 4096 characters before parsing them.
        if (response.statusCode() != 200 || response.body().length() > 4096) {
          getLogger().warning("Link failed. Generate a fresh pairing code in your account."); return;
        }
        JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject();
        String key = result.get("token").getAsString(); String id = result.get("serverId").getAsString();
        if (!key.matches("[A-Za-z0-9_-]{43}")) { getLogger().warning("Invalid pairing response."); return; }
        // Throws IllegalArgumentException on a malformed serverId, which the catch below reports
        // as a failed link.
        UUID.fromString(id);
        // Config and queue changes go back to the server thread. The queue is cleared so events
        // from an earlier link are not sent with the new token, and the token is set last.
        Bukkit.getScheduler().runTask(this, () -> {
          getConfig().set("token", key); getConfig().set("serverId", id); saveConfig();
          privateFile(getDataFolder().toPath().resolve("config.yml"));
          synchronized (this) { pending.clear(); persist(); }
          token = key;
          getLogger().info("Linked successfully. Player sharing is controlled in your listing settings.");
        });
      } catch (Exception ignored) { getLogger().warning("Link unavailable. Generate a fresh code if necessary."); }
      finally { inFlight.set(false); }
    });
    return true;
  }
}
