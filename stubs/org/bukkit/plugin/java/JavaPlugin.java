// Stand-in for the Bukkit API: the base of a plug-in, given its data folder and logger by the server.
// config.yml is read and written with SnakeYAML.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
  private File dataFolder;
  private Logger logger;
  private Config config;

  public void init(File dataFolder, Logger logger) { this.dataFolder = dataFolder; this.logger = logger; }

  public void onEnable() {}
  public void onDisable() {}
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

  public File getDataFolder() { return dataFolder; }
  public Logger getLogger() { return logger; }

  private Path configFile() { return dataFolder.toPath().resolve("config.yml"); }

  /** Copies config.yml out of the plug-in's jar unless the data folder already has one. */
  public void saveDefaultConfig() {
    if (Files.exists(configFile())) return;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
      Files.createDirectories(dataFolder.toPath());
      Files.copy(in, configFile());
    } catch (IOException e) { throw new RuntimeException(e); }
  }

  /**
   * A missing config.yml makes this throw here, while Bukkit gives an empty configuration.
   */
  public Config getConfig() {
    if (config == null) try {
      config = new Config();
      Map<String, Object> values = new Yaml().load(Files.readString(configFile()));
      if (values != null) config.putAll(values);
    } catch (IOException e) { throw new RuntimeException(e); }
    return config;
  }

  public void saveConfig() {
    try { Files.writeString(configFile(), new Yaml().dump(new LinkedHashMap<>(getConfig()))); }
    catch (IOException e) { throw new RuntimeException(e); }
  }

  /**
   * Paths are plain top-level keys here; Bukkit splits them on dots into nested sections.
   */
  public static final class Config extends LinkedHashMap<String, Object> {
    public String getString(String path, String fallback) { return get(path) == null ? fallback : get(path).toString(); }
    public void set(String path, Object value) { put(path, value); }
  }
}
