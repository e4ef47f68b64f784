package org.bukkit.plugin;

// Stand-in for the Bukkit API (stubs/): a plug-in, as the scheduler and events take it.
public interface Plugin {
}
