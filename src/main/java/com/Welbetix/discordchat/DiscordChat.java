/*
 * Connects a Bukkit server to one Discord channel in both directions. Player chat, join, quit,
 * death and advancement events go out as embeds to a webhook, with an avatar looked up over HTTP.
 * Messages posted in the configured channel come back through a JDA listener and are broadcast in
 * game. The plugin owns the JDA client, the MessageManager and the ChannelTopicUpdater, and it
 * starts, stops and reloads them in a fixed order. The enabled flag gates every outgoing event
 * handler and is cleared whenever the configuration is invalid or the bot fails to start.
 */
package com.Welbetix.discordchat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordChat extends JavaPlugin implements Listener {

    private JDA jda;
    /**
     * Also read by the Discord listener to filter incoming messages, so it must match the channel
     * the bot watches.
     */
    private String channelId;
    private String token;
    private String webhookUrl;
    /**
     * Set from config, then forced to false by a missing token or channel id, or by a failed bot
     * start. Every event handler checks it first.
     */
    private boolean enabled;
    private MessageManager messageManager;
    private ChannelTopicUpdater topicUpdater;

    /**
     * The MessageManager must exist before the topic updater, which fetches it in its constructor,
     * and before loadConfig, which logs errors through it.
     */
    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();

        // Initialize message manager FIRST
        messageManager = new MessageManager(this);

        // Initialize topic updater
        topicUpdater = new ChannelTopicUpdater(this);

        // Load config
        loadConfig();

        // Register events
        getServer().getPluginManager().registerEvents(this, this);

        // Initialize bot if enabled
        if (enabled) {
            // Blocks the enabling thread until JDA is ready, or until the start fails.
            initializeBot();
        } else {
            getLogger().warning(messageManager.getMessage("console.plugin_disabled_config"));
        }

        // Register command
        getCommand("discordchat").setExecutor(new DiscordChatCommand(this));

        // Registers the command executor even when the bot is disabled.
        getLogger().info(messageManager.getMessage("console.plugin_enabled"));
    }

    /**
     * Stops the topic timer first, so it cannot call the JDA client while that client is shutting
     * down.
     */
    @Override
    public void onDisable() {
        // Stop topic updater
        if (topicUpdater != null) {
            topicUpdater.stop();
        }

        // Shutdown bot gracefully
        if (jda != null) {
            // Send shutdown message
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                try {
                    // complete() waits until the stop message is sent, so it goes out before
                    // shutdown closes the connection.
                    channel.sendMessage(messageManager.getMessage("discord.server_stop")).complete();
                } catch (Exception e) {
                    getLogger().warning("Failed to send shutdown message: " + e.getMessage());
                }
            }

            // Shutdown JDA
            jda.shutdown();
            // Waits up to 10 seconds for a clean shutdown, then forces it with shutdownNow and
            // waits with no limit.
            try {
                if (!jda.awaitShutdown(10, TimeUnit.SECONDS)) {
                    getLogger().warning("JDA did not shutdown within 10 seconds, forcing shutdown...");
                    jda.shutdownNow();
                    jda.awaitShutdown();
                }
            } catch (InterruptedException e) {
                getLogger().warning("JDA shutdown was interrupted, forcing shutdown...");
                jda.shutdownNow();
                // Restores the interrupt status after forcing the shutdown, so callers can still
                // see the interruption.
                Thread.currentThread().interrupt();
            }

            getLogger().info(messageManager.getMessage("console.bot_disconnected"));
        }

        getLogger().info(messageManager.getMessage("console.plugin_disabled"));
    }

    /**
     * Copies the Discord settings into fields. A missing or placeholder token or channel id
     * disables the plugin, while a missing webhook only prevents outgoing player messages.
     */
    private void loadConfig() {
        FileConfiguration config = getConfig();
        token = config.getString("discord.token", "");
        channelId = config.getString("discord.channel-id", "");
        webhookUrl = config.getString("discord.webhook-url", "");
        enabled = config.getBoolean("discord.enabled", true);

        if (enabled) {
            // Any of the three placeholder values counts the same as an empty one.
            if (token.isEmpty() || token.equals("YOUR_BOT_TOKEN_HERE")) {
                getLogger().severe(messageManager.getMessage("errors.token_missing"));
                enabled = false;
            }

            if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) {
                getLogger().severe(messageManager.getMessage("errors.channel_id_missing"));
                enabled = false;
            }

            if (webhookUrl.isEmpty() || webhookUrl.equals("YOUR_WEBHOOK_URL_HERE")) {
                getLogger().warning("Discord webhook URL is not configured! Player messages will not be sent.");
                // Only a warning; the plugin stays enabled
            }
        }
    }

    /**
     * Tears down in the same order as onDisable, with a 5-second grace period. It then reloads the
     * config file, the messages, the updater settings and the local fields, in that order, so each
     * step reads fresh values. It starts the bot again only if the new config passes validation.
     */
    public void reloadDiscordBot() {
        // Stop topic updater
        if (topicUpdater != null) {
            topicUpdater.stop();
        }

        // Shutdown existing bot
        if (jda != null) {
            jda.shutdown();
            try {
                if (!jda.awaitShutdown(5, TimeUnit.SECONDS)) {
                    getLogger().warning("JDA did not shutdown within 5 seconds during reload, forcing shutdown...");
                    jda.shutdownNow();
                    jda.awaitShutdown();
                }
            } catch (InterruptedException e) {
                getLogger().warning("JDA shutdown was interrupted during reload, forcing shutdown...");
                jda.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // Reload config
        reloadConfig();

        // Reload messages
        messageManager.reloadMessages();

        // Reload topic updater config
        if (topicUpdater != null) {
            // Needed because the updater caches enabled, interval and format, and stop alone does
            // not refresh them.
            topicUpdater.loadConfig();
        }

        // Reload our config
        loadConfig();

        // Reinitialize bot
        if (enabled) {
            initializeBot();
        }
    }

    private void initializeBot() {
        try {
            getLogger().info(messageManager.getMessage("console.bot_connecting"));

            // Build JDA
            String apiUrl = getConfig().getString("discord.api-url", "");
            String gatewayUrl = getConfig().getString("discord.gateway-url", "");
            // Requests every gateway intent. A non-blank discord.api-url replaces the REST base
            // URL, and a non-blank discord.gateway-url replaces the gateway address. After build,
            // awaitReady blocks until the bot has logged in.
            jda = JDABuilder.createDefault(token,
                            EnumSet.allOf(GatewayIntent.class))
                    .addEventListeners(new DiscordListener())
                    .setRestConfig(apiUrl.isBlank() ? new RestConfig() : new RestConfig().setBaseUrl(apiUrl))
                    .setSessionController(new SessionControllerAdapter() {
                        @Override
                        public String getGateway() {
                            // Falls back to JDA's default gateway lookup when no URL is
                            // configured.
                            return gatewayUrl.isBlank() ? super.getGateway() : gatewayUrl;
                        }
                    })
                    .build();

            // Wait for bot to be ready
            jda.awaitReady();

            getLogger().info(messageManager.getMessage("console.bot_connected"));

            // Send startup message
            TextChannel channel = jda.getTextChannelById(channelId);
            // An unknown channel id only logs a warning. The bot stays connected and the topic
            // updater still starts.
            if (channel != null) {
                channel.sendMessage(messageManager.getMessage("discord.server_start")).queue();
            } else {
                getLogger().warning(messageManager.getFormattedMessage("errors.channel_not_found",
                        "channel_id", channelId));
            }

            // Start channel topic updater
            if (topicUpdater != null) {
                // Started only after the bot is ready, so the first timer tick finds a connected
                // client.
                topicUpdater.start();
            }

        } catch (InterruptedException e) {
            // Marks the plugin disabled, which stops the event handlers, and restores the
            // interrupt flag.
            getLogger().severe("Bot initialization was interrupted");
            enabled = false;
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            getLogger().severe(messageManager.getFormattedMessage("errors.bot_initialization_failed",
                    "error", e.getMessage()));
            // Any other start failure also disables the plugin, and the error text goes through a
            // message template.
            enabled = false;
        }
    }

    // ---------------------------
    // Skin URL + Webhook Sending
    // ---------------------------

    private String getPlayerSkinUrl(Player player) {
        // Makes blocking HTTP lookups with 3-second timeouts, so callers run it off the main
        // thread. It asks the Mojang profile API for the player's id, fetches the session profile,
        // decodes the textures property, and builds an avatar URL from the last path segment of
        // the skin URL. Any non-200 reply, missing field or exception returns the fallback URL.
        try {
            URL profileUrl = new URL("https://api.mojang.com/users/profiles/minecraft/" + player.getName());
            HttpURLConnection profileConn = (HttpURLConnection) profileUrl.openConnection();
            profileConn.setRequestMethod("GET");
            profileConn.setConnectTimeout(3000);
            profileConn.setReadTimeout(3000);

            // A name the profile API does not know returns a non-200 status, so the fallback URL
            // is used.
            if (profileConn.getResponseCode() != 200) return fallbackSkinUrl(player);
            BufferedReader profileReader = new BufferedReader(new InputStreamReader(profileConn.getInputStream()));
            StringBuilder profileResponse = new StringBuilder();
            String line;
            while ((line = profileReader.readLine()) != null) profileResponse.append(line);
            profileReader.close();
            profileConn.disconnect();

            String profileJson = profileResponse.toString();
            // The first "id" string in the profile JSON is the undashed id that the session URL
            // expects.
            String uuid = extractJsonValue(profileJson, "id");
            if (uuid == null) return fallbackSkinUrl(player);

            URL sessionUrl = new URL("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid);
            HttpURLConnection sessionConn = (HttpURLConnection) sessionUrl.openConnection();
            sessionConn.setRequestMethod("GET");
            sessionConn.setConnectTimeout(3000);
            sessionConn.setReadTimeout(3000);

            if (sessionConn.getResponseCode() != 200) return fallbackSkinUrl(player);
            BufferedReader sessionReader = new BufferedReader(new InputStreamReader(sessionConn.getInputStream()));
            StringBuilder sessionResponse = new StringBuilder();
            while ((line = sessionReader.readLine()) != null) sessionResponse.append(line);
            sessionReader.close();
            sessionConn.disconnect();

            String sessionJson = sessionResponse.toString();
            String base64Value = extractJsonValue(sessionJson, "value");
            if (base64Value == null) return fallbackSkinUrl(player);

            // The session response carries its textures as a Base64 JSON string, and the skin URL
            // is read out of that decoded JSON.
            String decoded = new String(Base64.getDecoder().decode(base64Value), StandardCharsets.UTF_8);

            String textureUrl = extractJsonValue(decoded, "url");
            if (textureUrl == null) return fallbackSkinUrl(player);

            // Example: a texture URL ending in /texture/abc123 gives the hash abc123 and the
            // avatar URL .../avatar/abc123/100.
            String hash = textureUrl.substring(textureUrl.lastIndexOf("/") + 1);
            return "https://mc-heads.net/avatar/" + hash + "/100";

        } catch (Exception e) {
            if (getConfig().getBoolean("debug", false)) {
                getLogger().warning("Failed to fetch skin from Mojang API: " + e.getMessage());
            }
            // Exceptions are logged only in debug mode, so offline lookups stay quiet by default.
            return fallbackSkinUrl(player);
        }
    }

    /**
     * Needs no network call and is built only from the player name.
     */
    private String fallbackSkinUrl(Player player) {
        return "https://cravatar.eu/helmavatar/" + player.getName() + "/100.png";
    }

    /**
     * Does a plain text search, not a JSON parse. It finds the first quoted key, the next colon
     * after it, and the next quoted string. Example: {"id":"abc","name":"x"} with key id returns
     * abc. It returns null when any of these is missing, and it reads only string values.
     */
    private String extractJsonValue(String json, String key) {
        String search = "\"" + key + "\"";
        int keyIndex = json.indexOf(search);
        if (keyIndex == -1) return null;
        int colonIndex = json.indexOf(":", keyIndex + search.length());
        if (colonIndex == -1) return null;
        int quoteStart = json.indexOf("\"", colonIndex + 1);
        if (quoteStart == -1) return null;
        int quoteEnd = json.indexOf("\"", quoteStart + 1);
        if (quoteEnd == -1) return null;
        return json.substring(quoteStart + 1, quoteEnd);
    }

    /**
     * Returns at once if no webhook is configured. Otherwise it posts a single embed with an
     * author name, an icon, a description and a color from an async task, and logs any status
     * other than 200 or 204.
     */
    private void sendWebhook(String username, String avatarUrl, String content, int color) {
        if (webhookUrl.isEmpty() || webhookUrl.equals("YOUR_WEBHOOK_URL_HERE")) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                // Backslashes are escaped first so the backslashes added for quotes are not
                // doubled. Example: a"b becomes a\"b, and a newline becomes the two characters \n.
                String safeContent = content.replace("\\", "\\\\")
                        .replace("\"", "\\\"")
                        .replace("\n", "\\n");
                String safeUsername = username.replace("\\", "\\\\")
                        .replace("\"", "\\\"");

                // Builds the JSON by hand. Only the content and the username go through the
                // escaping above.
                String json = "{"
                        + "\"embeds\":[{"
                        + "\"author\":{"
                        + "\"name\":\"" + safeUsername + "\","
                        + "\"icon_url\":\"" + avatarUrl + "\""
                        + "},"
                        + "\"description\":\"" + safeContent + "\","
                        + "\"color\":" + color
                        + "}]"
                        + "}";

                URL url = new URL(webhookUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }

                int responseCode = conn.getResponseCode();
                if (responseCode != 200 && responseCode != 204) {
                    getLogger().warning("Webhook returned HTTP " + responseCode);
                }
                conn.disconnect();
            } catch (Exception e) {
                getLogger().warning("Failed to send webhook message: " + e.getMessage());
            }
        });
    }

    /**
     * The outer async task runs the blocking avatar lookup, and sendWebhook then schedules its own
     * async task for the POST.
     */
    private void sendPlayerWebhook(Player player, String content, int color) {
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            String skinUrl = getPlayerSkinUrl(player);
            sendWebhook(player.getName(), skinUrl, content, color);
        });
    }

    // ---------------------------
    // Event Handlers
    // ---------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Runs at MONITOR priority and skips cancelled events, so it forwards only messages that
        // other plugins let through.
        if (!enabled || event.isCancelled()) return;
        Player player = event.getPlayer();
        // Colors are RGB integers: white for chat, green for join, red for quit, dark red for
        // death, and yellow for advancements.
        sendPlayerWebhook(player, event.getMessage(), 0xFFFFFF);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!enabled) return;
        Player player = event.getPlayer();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("username", player.getName());
        // The count is read during the join event and includes the joining player.
        placeholders.put("player_count", String.valueOf(Bukkit.getOnlinePlayers().size()));
        placeholders.put("max_players", String.valueOf(Bukkit.getMaxPlayers()));

        String msg = messageManager.getDiscordMessage("discord.player_join", placeholders);
        sendPlayerWebhook(player, msg, 0x00FF00);

        // Force update channel topic when player joins
        if (topicUpdater != null && topicUpdater.isEnabled()) {
            // Delay slightly to ensure player count is updated
            Bukkit.getScheduler().runTaskLater(this, () -> topicUpdater.forceUpdate(), 60L);
        }
    }

    @EventHandler
    public void onPlayerLeave(PlayerQuitEvent event) {
        if (!enabled) return;
        Player player = event.getPlayer();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("username", player.getName());
        // Subtracts one so the player who is leaving is left out of the count. Example: 5 online
        // during the event gives "4".
        placeholders.put("player_count", String.valueOf(Bukkit.getOnlinePlayers().size() - 1));
        placeholders.put("max_players", String.valueOf(Bukkit.getMaxPlayers()));

        String msg = messageManager.getDiscordMessage("discord.player_leave", placeholders);
        sendPlayerWebhook(player, msg, 0xFF0000);

        // Force update channel topic when player leaves
        if (topicUpdater != null && topicUpdater.isEnabled()) {
            // Delay slightly to ensure player count is updated
            Bukkit.getScheduler().runTaskLater(this, () -> topicUpdater.forceUpdate(), 60L);
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!enabled) return;

        // Check if death messages are enabled in config
        if (!getConfig().getBoolean("features.send_death_messages", false)) {
            return;
        }

        Player player = event.getEntity();
        String deathMessage = event.getDeathMessage();

        // Example: "Steve was slain by Zombie" becomes "was slain by Zombie", because the avatar
        // and the author name already identify the player.
        if (deathMessage == null || deathMessage.isEmpty()) return;

        // Remove player name from death message to avoid duplication
        deathMessage = deathMessage.replace(player.getName(), "").trim();

        sendPlayerWebhook(player, "💀 " + deathMessage, 0x8B0000);
    }

    @EventHandler
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent event) {
        if (!enabled) return;

        // Check if advancement messages are enabled in config
        if (!getConfig().getBoolean("features.send_advancement_messages", false)) {
            return;
        }

        Player player = event.getPlayer();
        Advancement advancement = event.getAdvancement();

        // Only vanilla advancements that have a display
        if (!advancement.getKey().getNamespace().equals("minecraft")) return;
        // Advancements with no display are skipped, which removes hidden entries that show no
        // toast.
        if (advancement.getDisplay() == null) return;

        // Skip recipe advancements by checking the key path
        String keyPath = advancement.getKey().getKey();
        // Recipe unlocks are also filtered out by the "recipes/" prefix of their key path.
        if (keyPath.startsWith("recipes/")) return;

        AdvancementDisplay display = advancement.getDisplay();
        String title = display.getTitle();
        String description = display.getDescription();

        // Skips advancements whose title or description is blank, so no empty placeholders reach
        // the message.
        if (title == null || title.trim().isEmpty() || description == null || description.trim().isEmpty()) {
            return;
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("username", player.getName());
        placeholders.put("advancement_title", title);
        placeholders.put("advancement_description", description);

        String msg = messageManager.getDiscordMessage("discord.player_advancement", placeholders);
        sendPlayerWebhook(player, msg, 0xFFFF00);
    }

    // ---------------------------
    // Discord -> Minecraft
    // ---------------------------

    private class DiscordListener extends ListenerAdapter {
        /**
         * Called on JDA's threads for every message the bot can see, in any channel.
         */
        @Override
        public void onMessageReceived(MessageReceivedEvent event) {
            // Ignoring bot authors keeps the bot's own start and stop messages from being echoed
            // into the game.
            if (event.getAuthor().isBot()) return;
            if (!event.getChannel().getId().equals(channelId)) return;

            User user = event.getAuthor();
            Member member = event.getMember();
            String message = event.getMessage().getContentDisplay();

            String displayName = getDiscordDisplayName(user, member);
            // Moves the broadcast onto the server's main thread through the scheduler, since this
            // callback runs on a JDA thread.
            Bukkit.getScheduler().runTask(DiscordChat.this, () -> sendMessageToMinecraft(displayName, message));
        }
    }

    /**
     * With use_nicknames on, it tries the server nickname, then the global display name, then the
     * account name, and blank values are skipped. With it off, it always uses the account name.
     */
    private String getDiscordDisplayName(User user, Member member) {
        boolean useNicknames = getConfig().getBoolean("discord.use_nicknames", true);

        if (!useNicknames) {
            return user.getName(); // Original username
        }

        // Check if we have a member (for server messages) and if they have a nickname
        if (member != null && member.getNickname() != null && !member.getNickname().trim().isEmpty()) {
            return member.getNickname(); // Server nickname if available
        }

        // If no server nickname, use global display name if available
        if (user.getGlobalName() != null && !user.getGlobalName().trim().isEmpty()) {
            return user.getGlobalName(); // Global display name
        }

        // Fallback to original username
        return user.getName();
    }

    /**
     * Fills the username and message placeholders and broadcasts the result to every online
     * player. Both Discord messages and the command path can call it.
     */
    public void sendMessageToMinecraft(String displayName, String message) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("username", displayName);
        placeholders.put("message", message);

        Bukkit.broadcastMessage(messageManager.getFormattedMinecraftMessage("minecraft.discord_message", placeholders));
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    /**
     * Reports false before the bot is built, after a failed build, and during reconnects or
     * shutdown.
     */
    public boolean isBotConnected() {
        return jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }

    public JDA getJDA() {
        return jda;
    }

    public ChannelTopicUpdater getTopicUpdater() {
        return topicUpdater;
    }
}
