// Stand-in for the Bukkit API: MONITOR handlers only watch the outcome of an event.
package org.bukkit.event;

public enum EventPriority { MONITOR }
