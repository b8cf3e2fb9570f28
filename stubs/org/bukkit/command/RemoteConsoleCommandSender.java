// Stand-in for the Bukkit API: a remote console (RCON) as a sender.
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {}
