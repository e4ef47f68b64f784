/*
 * Keeps a Discord text channel's topic in step with the server's player count, using a repeating
 * asynchronous Bukkit timer plus on-demand forced updates. Each update builds the topic from the
 * configured format through the MessageManager, skips it if it matches the last topic that was
 * applied, and sends it through JDA's channel manager. Three pieces of state limit traffic:
 * lastTopic, lastUpdateTime (at least 30 seconds between requests), and isUpdating. loadConfig
 * must run before start, and the constructor does this.
 */
package com.Welbetix.discordchat;

import java.util.HashMap;
import java.util.Map;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

public class ChannelTopicUpdater {

    private final DiscordChat plugin;
    private final MessageManager messageManager;
    /**
     * Holds the single timer, which may be null; stop cancels it and clears the field, so
     * isRunning reports false afterwards.
     */
    private BukkitRunnable updateTask;
    private boolean enabled;
    private int updateInterval;
    private String topicFormat;

    // Rate limiting variables
    private String lastTopic = "";
    /**
     * Stamped when a request is queued, not when it succeeds, and moved into the future after a
     * 429 reply so that later checks keep waiting.
     */
    private long lastUpdateTime = 0;
    private static final long MIN_UPDATE_INTERVAL_MS = 30000; // 30 seconds minimum between updates

    // Flag to prevent multiple simultaneous updates
    private boolean isUpdating = false;

    /**
     * Calls plugin.getMessageManager(), so the plugin must create its MessageManager before it
     * builds this updater.
     */
    public ChannelTopicUpdater(DiscordChat plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        loadConfig();
    }

    public void loadConfig() {
        // Example: update_interval 10 is raised to 30 seconds, and update_interval 45 stays 45,
        // which becomes 900 ticks in start.
        this.enabled = plugin.getConfig().getBoolean("features.channel_topic.enabled", true);
        // Minimum 30 seconds to avoid rate limiting
        this.updateInterval = Math.max(30, plugin.getConfig().getInt("features.channel_topic.update_interval", 30));
        this.topicFormat = plugin.getConfig().getString("features.channel_topic.format",
                "🎮 Minecraft Server | Online: {online_players}/{max_players} | Server: {server_name}");
    }

    public void start() {
        if (!enabled) {
            plugin.getLogger().info(messageManager.getMessage("console.channel_topic_disabled"));
            return;
        }

        // Cancels any earlier timer before scheduling a new one, so a reload or a second start
        // leaves exactly one task.
        stop(); // Stop any existing task

        // Runs off the main thread with a one-second initial delay, then repeats every
        // updateInterval seconds.
        updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Double-check we're not rate limited
                long currentTime = System.currentTimeMillis();
                // Example: if the last request went out 20000 ms ago, then 20000 < 30000 and this
                // tick does nothing.
                if (currentTime - lastUpdateTime < MIN_UPDATE_INTERVAL_MS) {
                    // Skip this update to avoid rate limiting
                    return;
                }
                updateChannelTopic();
            }
        };

        // Convert seconds to ticks (20 ticks = 1 second)
        updateTask.runTaskTimerAsynchronously(plugin, 20L, updateInterval * 20L);
    }

    public void stop() {
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
            updateTask = null;
        }
    }

    /**
     * Shared by the timer and by forceUpdate. It returns early, without any request, when the bot
     * is not connected, the channel id is blank or unknown, the topic is unchanged, or the
     * 30-second gap has not passed.
     */
    private void updateChannelTopic() {
        // Prevent multiple simultaneous updates
        if (isUpdating) return;
        isUpdating = true;

        // The finally block runs on every exit, including the early returns. It schedules a
        // main-thread reset of isUpdating 20 ticks (one second) later, so the flag clears even if
        // no callback ever runs, and it can clear before a slow callback arrives.
        try {
            JDA jda = plugin.getJDA();
            if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) {
                return;
            }

            // Reads the channel id from config on every call, so a config reload takes effect on
            // the next tick.
            String channelId = plugin.getConfig().getString("discord.channel-id", "");
            if (channelId.isEmpty()) return;

            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel == null) return;

            String newTopic = generateChannelTopic();

            // Only update if the topic has actually changed
            if (newTopic.equals(lastTopic)) {
                return;
            }

            // Rate limit check
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastUpdateTime < MIN_UPDATE_INTERVAL_MS) {
                if (plugin.getConfig().getBoolean("debug", false)) {
                    plugin.getLogger().info("Skipping channel topic update due to rate limiting");
                }
                return;
            }

            // Set before queueing, so a tick that arrives while the request is in flight is
            // already blocked by the 30-second gap.
            lastUpdateTime = currentTime;

            // queue() returns at once, and one of the two callbacks runs later on a JDA thread.
            channel.getManager().setTopic(newTopic).queue(
                    success -> {
                        lastTopic = newTopic;
                        if (plugin.getConfig().getBoolean("debug", false)) {
                            plugin.getLogger().info(messageManager.getMessage("console.channel_topic_updated"));
                        }
                        isUpdating = false;
                    },
                    throwable -> {
                        isUpdating = false;
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("error", throwable.getMessage());

                        // Check if it's a rate limit error
                        String errorMessage = throwable.getMessage();
                        // A message containing 429 sets lastUpdateTime to the attempt time plus
                        // 60000. With the 30000 gap, the next update is therefore allowed 90
                        // seconds after the failed attempt.
                        if (errorMessage != null && errorMessage.contains("429")) {
                            plugin.getLogger().warning("Rate limited while updating channel topic. Consider increasing update interval to 60+ seconds.");
                            // Back off for a bit longer if rate limited
                            lastUpdateTime = currentTime + 60000; // Wait 60 more seconds
                        } else {
                            plugin.getLogger().warning(messageManager.getFormattedMessage("console.channel_topic_error", placeholders));

                            // Provide helpful error messages
                            if (errorMessage != null) {
                                // The check for "permission" also covers "missing permissions",
                                // because both test the lowercased message.
                                if (errorMessage.toLowerCase().contains("missing permissions") ||
                                        errorMessage.toLowerCase().contains("permission")) {
                                    plugin.getLogger().warning("Missing permissions to update channel topic. Bot needs 'Manage Channels' permission.");
                                } else if (errorMessage.toLowerCase().contains("missing access")) {
                                    plugin.getLogger().warning("Bot doesn't have access to update the channel topic.");
                                }
                            }
                        }
                    });
        } finally {
            // Safety net to ensure flag is reset
            Bukkit.getScheduler().runTaskLater(plugin, () -> isUpdating = false, 20L);
        }
    }

    /**
     * Fills three placeholders and formats topicFormat itself as the message text.
     */
    private String generateChannelTopic() {
        // Create placeholders map
        Map<String, String> placeholders = new HashMap<>();

        // Counts players who are online at call time, and this call runs on the async thread.
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int maxPlayers = Bukkit.getMaxPlayers();
        String serverName = plugin.getConfig().getString("server.name", "");

        // If server-name is empty, get the actual server name
        if (serverName == null || serverName.isEmpty()) {
            try {
                // A blank server.name falls back to the server software's name, and an exception
                // here falls back to the generic label.
                serverName = Bukkit.getServer().getName();
            } catch (Exception e) {
                serverName = "Minecraft Server";
            }

            // If even that fails, use a generic name
            if (serverName == null || serverName.isEmpty() || serverName.equals("Unknown Server")) {
                // A null, empty or "Unknown Server" name is also replaced with the generic label.
                serverName = "Minecraft Server";
            }
        }

        placeholders.put("online_players", String.valueOf(onlinePlayers));
        placeholders.put("max_players", String.valueOf(maxPlayers));
        placeholders.put("server_name", serverName);

        // Use getFormattedMessage with the topicFormat as custom message
        // An empty key is passed since topicFormat is the message itself
        return messageManager.getFormattedMessage("", placeholders, topicFormat);
    }

    /**
     * Applies the same 30-second gate as the timer before scheduling an async update. The join and
     * quit handlers call it after a delay, and it does nothing when the feature is disabled.
     */
    public void forceUpdate() {
        if (enabled) {
            // Check rate limiting before forcing update
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastUpdateTime >= MIN_UPDATE_INTERVAL_MS) {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, this::updateChannelTopic);
            } else {
                if (plugin.getConfig().getBoolean("debug", false)) {
                    plugin.getLogger().info("Force update skipped due to rate limiting");
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True only while a timer exists and has not been cancelled.
     */
    public boolean isRunning() {
        return updateTask != null && !updateTask.isCancelled();
    }
}
