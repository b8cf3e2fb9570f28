// Stand-in for the Bukkit API: a plug-in command, passed to onCommand.
package org.bukkit.command;

public class Command {}
