package org.bukkit.command;

// Stand-in for the Bukkit API (stubs/): a command; the plug-in only passes it on.
public abstract class Command {
}
