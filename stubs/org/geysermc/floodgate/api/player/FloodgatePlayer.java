// Stand-in for the Floodgate API: a Bedrock player.
package org.geysermc.floodgate.api.player;

public record FloodgatePlayer(String getXuid) {}
