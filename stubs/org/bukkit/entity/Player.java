// Stand-in for the Bukkit API: an online player.
package org.bukkit.entity;

import java.util.UUID;

public interface Player {
  UUID getUniqueId();
  String getName();
}
