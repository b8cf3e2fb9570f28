// Stand-in for the Floodgate API: the Bedrock players that joined the stand-in server with a XUID.
package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public final class FloodgateApi {
  private static final FloodgateApi INSTANCE = new FloodgateApi();
  private final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();

  public static FloodgateApi getInstance() { return INSTANCE; }
  public FloodgatePlayer getPlayer(UUID id) { return players.get(id); }
  public void join(UUID id, String xuid) { players.put(id, new FloodgatePlayer(xuid)); }
}
