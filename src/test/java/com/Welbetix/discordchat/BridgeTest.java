/*
 * Checks the plug-in against a Discord server run by the tests, which is started once for the
 * class. Each test starts the plug-in with a config that points its bot API, gateway and webhook
 * at that server, then drives players through console lines. It then checks the messages and
 * embeds the server recorded, or what players were sent. Discord traffic runs on other threads, so
 * most checks poll through await or embed.
 */
package com.Welbetix.discordchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.function.Supplier;

import net.dv8tion.jda.api.utils.data.DataObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.DiscordStandIn;

// The bridge both ways, start and stop, and the topic, with the bot and the webhook pointed at the Discord stand-in
class BridgeTest extends ServerTest {

    static DiscordStandIn discord;

    @BeforeAll
    static void startDiscord() throws Exception {
        // The token and channel id given here are the ones the connection accepts; tests below
        // pass other values to see the failures.
        discord = new DiscordStandIn(0, 0, "test-token", "555");
        discord.start();
    }

    @AfterAll
    static void stopDiscord() throws Exception {
        discord.stop();
    }

    @BeforeEach
    void clearDiscord() {
        // Cleared before each test because the server lives for the whole class; the embed counts
        // in the death and advancement tests depend on it.
        discord.messages.clear();
        discord.embeds.clear();
    }

    void startConnected(String token, String channelId) throws Exception {
        // The channel id is quoted so that YAML reads it as a string rather than a number.
        start("discord:\n  token: " + token + "\n  channel-id: \"" + channelId + "\"\n"
                + "  webhook-url: " + discord.webhookUrl() + "\n  api-url: " + discord.apiUrl() + "\n"
                + "  gateway-url: " + discord.gatewayUrl() + "\n");
    }

    boolean posted(String content) {
        return discord.messages.stream().anyMatch(message -> message.getString("content").equals(content));
    }

    DataObject embed(String description) throws InterruptedException {
        // Looks for the first embed with exactly this description, polls through await until one
        // appears, then looks again to return it.
        Supplier<Optional<DataObject>> match = () -> discord.embeds.stream()
                .filter(embed -> embed.getString("description").equals(description)).findFirst();
        await(() -> match.get().isPresent());
        return match.get().get();
    }

    @Test
    void enableLogsInAndPostsTheStartMessage() throws Exception {
        startConnected("test-token", "555");
        assertTrue(output().contains("[INFO] [DiscordChat] Connecting the Discord bot...\n"), output());
        assertTrue(output().contains("[INFO] [DiscordChat] Discord bot connected.\n"), output());
        await(() -> posted("✅ The server has started!"));
        String status = run("discordchat status");
        assertTrue(status.contains("§eBot: §fConnected\n") && status.contains("§eTopic updater: §aRunning\n"), status);
    }

    @Test
    void badTokenOrUnknownChannelIsReported() throws Exception {
        startConnected("wrong-token", "555");
        assertTrue(output().contains("[SEVERE] [DiscordChat] Failed to start the Discord bot: "), output());
        // The first server is stopped before the second start so only one runs at a time; run is
        // not called, so output still holds both runs' text.
        server.stop();
        startConnected("test-token", "999");
        assertTrue(output().contains("[WARNING] [DiscordChat] Discord channel 999 was not found!"), output());
        server.stop();
        server = null;
    }

    @Test
    void disablePostsTheStopMessageAndShutsTheBotDown() throws Exception {
        startConnected("test-token", "555");
        server.stop();
        server = null;
        // Checked without await, so the stop message must already be recorded when stop returns.
        assertTrue(posted("🛑 The server has stopped!"));
        assertTrue(output().contains("[INFO] [DiscordChat] Discord bot disconnected.\n"), output());
        assertTrue(output().contains("[INFO] [DiscordChat] DiscordChat has been disabled.\n"), output());
    }

    @Test
    void chatGoesToTheWebhookAsAWhiteEmbed() throws Exception {
        startConnected("test-token", "555");
        run("join alice");
        run("chat alice hello \"world\"");
        DataObject embed = embed("hello \"world\"");
        assertEquals("alice", embed.getObject("author").getString("name"));
        assertEquals("https://cravatar.eu/helmavatar/alice/100.png", embed.getObject("author").getString("icon_url"));
        assertEquals(0xFFFFFF, embed.getInt("color"));
    }

    @Test
    void joinAndQuitCountThePlayers() throws Exception {
        startConnected("test-token", "555");
        run("join alice");
        run("join bob");
        // With a maximum of 20, bob's join shows 2/20; after alice quits it shows 1/20, so the
        // quit count already leaves her out.
        assertEquals(0x00FF00, embed("➡️ bob joined the server (2/20)").getInt("color"));
        run("quit alice");
        assertEquals(0xFF0000, embed("⬅️ alice left the server (1/20)").getInt("color"));
    }

    @Test
    void deathsAreSentOnlyWhenTheFeatureIsOn() throws Exception {
        startConnected("test-token", "555");
        run("join alice");
        // Deaths start off, so this first death is dropped; the one after the toggle is sent, and
        // its description is 💀 drowned, without the leading player name.
        run("death alice alice fell from a high place");
        run("discordchat toggle deaths");
        run("death alice alice drowned");
        assertEquals(0x8B0000, embed("💀 drowned").getInt("color"));
        assertEquals(1, discord.embeds.stream().filter(e -> e.getString("description").startsWith("💀")).count());
    }

    @Test
    void onlyVanillaAdvancementsWithADisplayAreSent() throws Exception {
        startConnected("test-token", "555");
        run("join alice");
        // Only the last of these five is expected: the first comes before the toggle, then a
        // recipes/ key, one given no display text and one outside the minecraft namespace are all
        // dropped.
        run("advancement alice minecraft:story/mine_stone Stone Age | Mine stone");
        run("discordchat toggle advancements");
        run("advancement alice minecraft:recipes/misc/torch Torch | Craft a torch");
        run("advancement alice minecraft:story/smelt_iron");
        run("advancement alice mymod:story/gem Gem | Find a gem");
        run("advancement alice minecraft:story/mine_stone Stone Age | Mine stone");
        assertEquals(0xFFFF00, embed("🏆 alice made the advancement **Stone Age**: Mine stone").getInt("color"));
        assertEquals(1, discord.embeds.stream().filter(e -> e.getString("description").startsWith("🏆")).count());
    }

    @Test
    void discordMessagesAreBroadcastUnderTheRightName() throws Exception {
        startConnected("test-token", "555");
        run("join alice");
        // The name shown is the third argument when set (Bobster), else the second (Carol C), else
        // the first (dave); botty, sent with true last, is never shown.
        discord.say("botty", null, null, "beep", true);
        discord.say("bob", "Bobby", "Bobster", "one", false);
        discord.say("carol", "Carol C", null, "two", false);
        discord.say("dave", null, null, "three", false);
        await(() -> output().contains("[to alice] §9[Discord] §bdave§f: three\n"));
        assertTrue(output().contains("[to alice] §9[Discord] §bBobster§f: one\n"), output());
        assertTrue(output().contains("[to alice] §9[Discord] §bCarol C§f: two\n"), output());
        assertFalse(output().contains("§bbotty"), output());
        // With nicknames off, bob's first argument is shown even though the other two are set.
        run("discordchat toggle nicknames");
        discord.say("bob", "Bobby", "Bobster", "four", false);
        await(() -> output().contains("§9[Discord] §bbob§f: four\n"));
    }

    @Test
    void topicShowsThePlayerCount() throws Exception {
        startConnected("test-token", "555");
        // The topic is polled because the updater sets it on its own schedule; 0/20 is no players
        // out of the server's maximum.
        await(() -> "🎮 Minecraft Server | Online: 0/20 | Server: Stand-in Minecraft Server".equals(discord.topic));
    }
}
