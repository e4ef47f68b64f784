/*
 * Handles the /discordchat command and its tab completion. onCommand dispatches on the first
 * argument and checks a permission node per subcommand. It then either reloads the bot, prints
 * help or status, or flips a boolean in the plugin config. Toggles save the config at once, and
 * the topic toggle also restarts the topic updater. Status reads the same keys with the same
 * defaults, so both places must change together. Most replies come from MessageManager keys filled
 * from placeholder maps, while feature lines use fixed colour-coded text.
 */
package com.Welbetix.discordchat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class DiscordChatCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Source of the config, config saving, bot reload, connection state and the topic updater for
     * every subcommand.
     */
    private final DiscordChat plugin;
    private final MessageManager messageManager;
    
    public DiscordChatCommand(DiscordChat plugin) {
        this.plugin = plugin;
        // The manager is fetched once here, so the plugin must already have created it before this
        // command object is built.
        this.messageManager = plugin.getMessageManager();
    }
    
    /**
     * Every branch returns true, so Bukkit never falls back to printing the command's usage text;
     * bad input and missing permissions are reported through messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        
        // With no arguments the help is shown, and that path needs no permission.
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }
        
        // Lowercasing makes subcommand names case-insensitive, e.g. "Status" lands in the status
        // case.
        switch (args[0].toLowerCase()) {
            case "reload":
                if (!sender.hasPermission("discordchat.reload")) {
                    sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.no_permission", new HashMap<>()));
                    return true;
                }
                
                // Any exception from reloading is caught and reported to the sender rather than
                // propagating to the command dispatcher.
                try {
                    plugin.reloadDiscordBot();
                    sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.reload_success", new HashMap<>()));
                } catch (Exception e) {
                    Map<String, String> placeholders = new HashMap<>();
                    // getMessage() can be null for exceptions built without a message, and that
                    // null is what goes into the error placeholder.
                    placeholders.put("error", e.getMessage());
                    sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.reload_error", placeholders));
                }
                return true;
                
            case "help":
                sendHelpMessage(sender);
                return true;
                
            case "status":
                if (!sender.hasPermission("discordchat.status")) {
                    sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.no_permission", new HashMap<>()));
                    return true;
                }
                
                sendStatusMessage(sender);
                return true;

            case "refreshskins":
                if (!sender.hasPermission("discordchat.admin")) {
                    sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.no_permission", new HashMap<>()));
                    return true;
                }
                // Skins refresh on their own; this only informs the sender.
                sender.sendMessage("§aSkin cache will be refreshed on the next embed sent by each online player.");
                sender.sendMessage("§7(Skins auto-refresh every 5 minutes — no further action needed.)");
                return true;

            case "toggle":
                if (!sender.hasPermission("discordchat.admin")) {
                    sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.no_permission", new HashMap<>()));
                    return true;
                }
                
                // args[1] is read next, so a bare toggle must stop here with the usage line.
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /discordchat toggle <deaths|advancements|playercount|topic|nicknames>");
                    return true;
                }
                
                // The feature handler's result is returned directly; it also always returns true.
                return handleToggleCommand(sender, args[1]);
                
            default:
                sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.unknown_command", new HashMap<>()));
                return true;
        }
    }
    
    /**
     * Each case reads the current flag, writes its negation and saves the file immediately, so the
     * change survives a restart. Singular aliases such as death or count are accepted here,
     * although tab completion only offers the plural names. The getBoolean default decides the
     * first toggle on a missing key: deaths defaults to false, so the first toggle turns it on,
     * while playercount defaults to true, so the first toggle turns it off.
     */
    private boolean handleToggleCommand(CommandSender sender, String feature) {
        switch (feature.toLowerCase()) {
            case "deaths":
            case "death":
                boolean currentDeath = plugin.getConfig().getBoolean("features.send_death_messages", false);
                plugin.getConfig().set("features.send_death_messages", !currentDeath);
                plugin.saveConfig();
                // The reply shows the new state, which is the negation of the value read; e.g.
                // currentDeath false prints enabled.
                sender.sendMessage("§eDeath messages " + (!currentDeath ? "§aenabled" : "§cdisabled"));
                return true;

            case "advancements":
            case "advancement":
                boolean currentAdv = plugin.getConfig().getBoolean("features.send_advancement_messages", false);
                plugin.getConfig().set("features.send_advancement_messages", !currentAdv);
                plugin.saveConfig();
                sender.sendMessage("§eAdvancement messages " + (!currentAdv ? "§aenabled" : "§cdisabled"));
                return true;

            case "playercount":
            case "count":
                boolean currentCount = plugin.getConfig().getBoolean("features.show_player_count", true);
                plugin.getConfig().set("features.show_player_count", !currentCount);
                plugin.saveConfig();
                sender.sendMessage("§ePlayer count display " + (!currentCount ? "§aenabled" : "§cdisabled"));
                return true;

            case "topic":
                // Defaults to true, so with no key present the first toggle disables topic
                // updates.
                boolean currentTopic = plugin.getConfig().getBoolean("features.channel_topic.enabled", true);
                plugin.getConfig().set("features.channel_topic.enabled", !currentTopic);
                plugin.saveConfig();
                
                // Restart topic updater with new config
                if (plugin.getTopicUpdater() != null) {
                    // The updater is stopped and reloaded in both directions so it picks up the
                    // saved flag. It is restarted only when the old value was false, that is, when
                    // enabling, so disabling leaves it stopped.
                    plugin.getTopicUpdater().stop();
                    plugin.getTopicUpdater().loadConfig();
                    if (!currentTopic) { // If we're enabling it, start the updater
                        plugin.getTopicUpdater().start();
                    }
                }
                
                sender.sendMessage("§eChannel topic updates " + (!currentTopic ? "§aenabled" : "§cdisabled"));
                return true;
                
            case "nicknames":
            case "nickname":
                // This key lives under discord rather than features, the only toggle key outside
                // the features section.
                boolean currentNicknames = plugin.getConfig().getBoolean("discord.use_nicknames", true);
                plugin.getConfig().set("discord.use_nicknames", !currentNicknames);
                plugin.saveConfig();
                
                sender.sendMessage("§eDiscord nicknames " + (!currentNicknames ? "§aenabled" : "§cdisabled"));
                return true;
                
            default:
                // Unknown feature names still return true, so the listed alternatives are the only
                // feedback.
                sender.sendMessage("§cUnknown feature. Available: deaths, advancements, playercount, topic, nicknames");
                return true;
        }
    }
    
    /**
     * The header and base line go to every sender. Further lines appear only for permission nodes
     * the sender holds, matching the checks in onCommand.
     */
    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.help_header", new HashMap<>()));
        sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.help_command", new HashMap<>()));
        
        if (sender.hasPermission("discordchat.reload")) {
            sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.help_reload", new HashMap<>()));
        }
        
        if (sender.hasPermission("discordchat.status")) {
            sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.help_status", new HashMap<>()));
        }
        
        if (sender.hasPermission("discordchat.admin")) {
            // The admin lines are fixed text rather than MessageManager keys, so the message file
            // does not change them.
            sender.sendMessage("§e/discordchat toggle <feature> §f- Toggle features on/off");
            sender.sendMessage("§e/discordchat refreshskins §f- Refresh Discord embed skin cache");
        }
    }
    
    private void sendStatusMessage(CommandSender sender) {
        sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.status_header", new HashMap<>()));
        
        Map<String, String> enabledPlaceholders = new HashMap<>();
        // No default is passed, so a missing key reads as false unless config defaults supply a
        // value.
        boolean enabled = plugin.getConfig().getBoolean("discord.enabled");
        enabledPlaceholders.put("status", enabled ? messageManager.getMessage("commands.status_yes") : messageManager.getMessage("commands.status_no"));
        sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.status_enabled", enabledPlaceholders));
        
        Map<String, String> channelPlaceholders = new HashMap<>();
        String channelId = plugin.getConfig().getString("discord.channel-id", "");
        // An empty id and the YOUR_CHANNEL_ID_HERE placeholder both count as not configured; any
        // other string is shown as-is.
        channelPlaceholders.put("channel_id", channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE") ? 
            messageManager.getMessage("commands.status_not_configured") : channelId);
        sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.status_channel", channelPlaceholders));
        
        Map<String, String> botPlaceholders = new HashMap<>();
        botPlaceholders.put("status", plugin.isBotConnected() ? 
            messageManager.getMessage("commands.status_connected") : messageManager.getMessage("commands.status_disconnected"));
        sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.status_bot_connected", botPlaceholders));
        
        // Show topic updater status
        if (plugin.getTopicUpdater() != null) {
            // This section is skipped entirely when the plugin has no topic updater.
            Map<String, String> topicPlaceholders = new HashMap<>();
            boolean topicEnabled = plugin.getTopicUpdater().isEnabled();
            boolean topicRunning = plugin.getTopicUpdater().isRunning();
            // Three states are possible: disabled wins regardless of running, enabled and running
            // shows Running, and enabled but stopped shows the yellow line.
            String topicStatus = !topicEnabled ? "§cDisabled" : (topicRunning ? "§aRunning" : "§eEnabled but not running");
            topicPlaceholders.put("status", topicStatus);
            sender.sendMessage(messageManager.getFormattedMinecraftMessage("commands.status_topic_updater", topicPlaceholders));
        }
        
        // Show feature statuses
        sender.sendMessage("§6=== Features ===");
        
        // These defaults mirror those in handleToggleCommand, so a missing key shows the same
        // state that the first toggle would flip from.
        boolean deathEnabled = plugin.getConfig().getBoolean("features.send_death_messages", false);
        sender.sendMessage("§eDeath Messages: " + (deathEnabled ? "§aEnabled" : "§cDisabled"));
        
        boolean advancementEnabled = plugin.getConfig().getBoolean("features.send_advancement_messages", false);
        sender.sendMessage("§eAdvancement Messages: " + (advancementEnabled ? "§aEnabled" : "§cDisabled"));
        
        boolean playerCountEnabled = plugin.getConfig().getBoolean("features.show_player_count", true);
        sender.sendMessage("§ePlayer Count Display: " + (playerCountEnabled ? "§aEnabled" : "§cDisabled"));
        
        boolean nicknamesEnabled = plugin.getConfig().getBoolean("discord.use_nicknames", true);
        sender.sendMessage("§eDiscord Nicknames: " + (nicknamesEnabled ? "§aEnabled" : "§cDisabled"));
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First-argument suggestions only include subcommands the sender may run; help is always
        // offered.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            completions.add("help");
            
            if (sender.hasPermission("discordchat.reload")) {
                completions.add("reload");
            }
            
            if (sender.hasPermission("discordchat.status")) {
                completions.add("status");
            }
            
            if (sender.hasPermission("discordchat.admin")) {
                completions.add("toggle");
                completions.add("refreshskins");
            }
            
            // This is a prefix match on the lowercased typed text. An empty argument keeps every
            // permitted entry, and typing "re" yields reload and refreshskins when both are
            // permitted.
            return completions.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        
        // Feature names are suggested without a permission check, but onCommand still requires
        // discordchat.admin before any toggle runs.
        if (args.length == 2 && args[0].equalsIgnoreCase("toggle")) {
            List<String> features = new ArrayList<>();
            features.add("deaths");
            features.add("advancements");
            features.add("playercount");
            features.add("topic");
            features.add("nicknames");
            
            return features.stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        
        // Any other position, such as a third argument or a second argument after a non-toggle
        // subcommand, gets an empty list.
        return new ArrayList<>();
    }
}
