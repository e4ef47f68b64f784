package org.bukkit.event;

// Stand-in for the Bukkit API (stubs/): the order handlers are called in, MONITOR last.
public enum EventPriority {
    NORMAL,
    MONITOR
}
