package org.bukkit.event;

// Stand-in for the Bukkit API (stubs/): marks a class that holds @EventHandler methods.
public interface Listener {
}
