/*
 * Loads messages.yml from the plug-in's data folder, copying the bundled default there the first
 * time, and hands out message texts with {name} placeholders filled in. A missing key gives
 * "Missing message: " plus the key. Every formatting method ends in the three-argument
 * getFormattedMessage, which does plain text replacement. The Minecraft variant turns & colour
 * codes into section signs in the template only.
 */
package com.Welbetix.discordchat;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageManager {

    private final DiscordChat plugin;
    private FileConfiguration messages;

    public MessageManager(DiscordChat plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    public void reloadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // With replace set to false, an existing, edited file is kept. Calling reloadMessages
            // again re-reads the file from disk.
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public String getMessage(String key) {
        return messages.getString(key, "Missing message: " + key);
    }

    public String getFormattedMessage(String key, String name, String value) {
        return getFormattedMessage(key, Collections.singletonMap(name, value));
    }

    public String getFormattedMessage(String key, Map<String, String> placeholders) {
        return getFormattedMessage(key, placeholders, getMessage(key));
    }

    // Fills {name} placeholders into customMessage, used as the message itself
    public String getFormattedMessage(String key, Map<String, String> placeholders, String customMessage) {
        String message = customMessage;
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            // String.valueOf turns a null value into the text "null" instead of failing. Every
            // occurrence is replaced: {player} set to Steve turns "{player} joined, {player}!"
            // into "Steve joined, Steve!".
            message = message.replace("{" + placeholder.getKey() + "}", String.valueOf(placeholder.getValue()));
        }
        return message;
    }

    public String getDiscordMessage(String key, Map<String, String> placeholders) {
        return getFormattedMessage(key, placeholders);
    }

    // Colour codes are translated before filling in, so placeholder values keep their '&'
    public String getFormattedMinecraftMessage(String key, Map<String, String> placeholders) {
        return getFormattedMessage(key, placeholders, ChatColor.translateAlternateColorCodes('&', getMessage(key)));
    }
}
