// Stand-in for the Bukkit API and a Minecraft server, not a game server: it loads plugins/*.jar, ticks
// 20 times a second, and takes console lines: join <name> [xuid], quit <name>, stop, or a plug-in's command.
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {
  private static Bukkit server;
  private record Task(Runnable run, long due, long period) {}
  private record OnlinePlayer(UUID getUniqueId, String getName) implements Player {}

  private final List<JavaPlugin> plugins = new ArrayList<>();
  private final Map<String, JavaPlugin> commands = new HashMap<>();
  private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
  private final List<Task> tasks = new ArrayList<>();
  private final Map<String, Player> players = new LinkedHashMap<>();
  private final ConsoleCommandSender console = System.out::println;
  private volatile boolean stopped;
  private long ticks;

  public Bukkit() { server = this; }

  /**
   * Here the plugin manager and the scheduler are both the server object itself, where Bukkit
   * returns a separate PluginManager and BukkitScheduler.
   */
  public static Bukkit getPluginManager() { return server; }
  public static Bukkit getScheduler() { return server; }
  public static Collection<Player> getOnlinePlayers() { return server.players.values(); }

  public static void main(String[] args) throws Exception {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
    Bukkit server = new Bukkit();
    File folder = new File("plugins");
    File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
    for (File jar : jars == null ? new File[0] : jars) server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}), folder);
    Thread input = new Thread(() -> {
      Scanner in = new Scanner(System.in);
      while (in.hasNextLine()) { String line = in.nextLine(); server.runTask(null, () -> server.console(line)); }
    });
    input.setDaemon(true);
    input.start();
    while (!server.stopped) { Thread.sleep(50); server.tick(); }
    System.exit(0);
  }

  /** Enables the plug-in whose plugin.yml the loader holds, with the data folder folder/<name>. */
  public JavaPlugin load(ClassLoader loader, File folder) throws Exception {
    Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
    String name = (String) description.get("name");
    JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
    plugin.init(new File(folder, name), Logger.getLogger(name));
    ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet().forEach(command -> commands.put(command, plugin));
    plugins.add(plugin);
    plugin.onEnable();
    return plugin;
  }

  public void registerEvents(Listener listener, JavaPlugin plugin) {
    for (Method method : listener.getClass().getMethods()) if (method.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(method, listener));
  }

  /**
   * Handlers run in registration order with priority ignored, and a failing handler stops dispatch
   * by throwing; Bukkit orders handlers by priority and logs a handler's error without stopping
   * the others.
   */
  private void fire(Object event) {
    for (Map.Entry<Method, Listener> handler : handlers) {
      if (!handler.getKey().getParameterTypes()[0].isInstance(event)) continue;
      try { handler.getKey().invoke(handler.getValue(), event); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }
  }

  /** Safe from any thread; the task runs on the thread that calls tick(). */
  public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
    synchronized (tasks) { tasks.add(new Task(task, ticks + delay, period)); }
  }

  public void runTask(JavaPlugin plugin, Runnable task) { runTaskTimer(plugin, task, 0, 0); }

  public void tick() {
    List<Task> due;
    synchronized (tasks) {
      ticks++;
      due = tasks.stream().filter(task -> task.due <= ticks).toList();
      tasks.removeAll(due);
      for (Task task : due) if (task.period > 0) tasks.add(new Task(task.run, task.due + task.period, task.period));
    }
    for (Task task : due) try { task.run.run(); } catch (RuntimeException e) { e.printStackTrace(); }
  }

  /** A Bedrock player comes with a XUID, for the Floodgate stand-in. */
  public void join(String name, String xuid) {
    Player player = new OnlinePlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
    if (xuid != null) FloodgateApi.getInstance().join(player.getUniqueId(), xuid);
    players.put(name, player);
    fire(new PlayerJoinEvent(player));
  }

  public void quit(String name) {
    Player player = players.remove(name);
    if (player != null) fire(new PlayerQuitEvent(player));
  }

  public void console(String line) {
    String[] words = line.trim().split("\\s+");
    switch (words[0]) {
      case "join" -> join(words[1], words.length > 2 ? words[2] : null);
      case "quit" -> quit(words[1]);
      case "stop" -> stop();
      default -> command(console, line);
    }
  }

  public void command(CommandSender sender, String line) {
    String[] words = line.trim().split("\\s+");
    JavaPlugin plugin = commands.get(words[0]);
    // The result of onCommand is ignored here, while Bukkit sends the command's usage text from
    // plugin.yml when it returns false.
    if (plugin == null) sender.sendMessage("Unknown command");
    else plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
  }

  public void stop() {
    plugins.forEach(JavaPlugin::onDisable);
    stopped = true;
  }
}
