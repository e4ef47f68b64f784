package org.bukkit.command;

import java.util.List;

// Stand-in for the Bukkit API (stubs/): a command from plugin.yml, run by its executor.
public class PluginCommand extends Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    // As in Bukkit, completion falls back to the executor when it is a TabCompleter
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return executor instanceof TabCompleter
                ? ((TabCompleter) executor).onTabComplete(sender, this, alias, args) : List.of();
    }
}
