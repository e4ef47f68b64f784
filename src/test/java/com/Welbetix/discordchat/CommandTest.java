/*
 * Checks the /discordchat command on a server started with no config.yml written, so the plug-in
 * writes its default files and never tries to connect. Each test compares console text, § colour
 * codes included, exactly or by substring. Lines sent through sudo alice show what a player sees
 * before and after op.
 */
package com.Welbetix.discordchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// /discordchat and its tab completion, and enable with the default config (no token, no channel)
class CommandTest extends ServerTest {

    @BeforeEach
    void startWithDefaultConfig() throws Exception {
        // Null skips writing config.yml, so the plug-in starts from the defaults it writes itself.
        start(null);
    }

    @Test
    void defaultConfigIsWrittenAndThePluginStaysDisabledSayingWhy() {
        assertTrue(new File(folder, "plugins/DiscordChat/config.yml").exists());
        assertTrue(new File(folder, "plugins/DiscordChat/messages.yml").exists());
        assertTrue(output().contains("[SEVERE] [DiscordChat] Discord bot token is not set in config.yml!\n"
                + "[SEVERE] [DiscordChat] Discord channel ID is not set in config.yml!\n"), output());
        assertTrue(output().contains("DiscordChat is disabled: fix config.yml"), output());
        assertTrue(output().contains("[INFO] [DiscordChat] DiscordChat has been enabled."), output());
        assertFalse(output().contains("Connecting the Discord bot"), output());
    }

    @Test
    void helpShowsTheLinesThePermissionsAllow() throws Exception {
        String console = run("discordchat help");
        assertTrue(console.startsWith("§6=== DiscordChat Help ===\n§e/discordchat help"), console);
        assertTrue(console.contains("/discordchat reload") && console.contains("/discordchat toggle <feature>"), console);
        run("join alice");
        // Without op, alice gets only the header and the help line; the reload and toggle lines
        // are left out.
        assertEquals("[to alice] §6=== DiscordChat Help ===\n[to alice] §e/discordchat help §f- Show this help\n",
                run("sudo alice discordchat"));
    }

    @Test
    void reloadReadsMessagesAgainAndReportsErrors() throws Exception {
        // Editing the written messages.yml before reloading shows that reload reads the file from
        // disk again.
        write("messages.yml", Files.readString(new File(folder, "plugins/DiscordChat/messages.yml").toPath())
                .replace("DiscordChat reloaded.", "Reloaded from disk."));
        assertTrue(run("discordchat reload").endsWith("§aReloaded from disk.\n"), output());
        // An unclosed flow sequence is invalid YAML, so this reload must report the parse failure.
        write("config.yml", "discord: [broken");
        assertTrue(run("discordchat reload").contains("§cReload failed: "), output());
    }

    @Test
    void statusShowsSettingsAndFeatures() throws Exception {
        String status = run("discordchat status");
        assertTrue(status.contains("§eEnabled: §fYes\n§eChannel: §fNot configured\n§eBot: §fDisconnected\n"
                + "§eTopic updater: §eEnabled but not running\n"), status);
        assertTrue(status.contains("§eDeath Messages: §cDisabled\n§eAdvancement Messages: §cDisabled\n"
                + "§ePlayer Count Display: §aEnabled\n§eDiscord Nicknames: §aEnabled"), status);
    }

    @Test
    void toggleFlipsAndSavesTheSetting() throws Exception {
        // Deaths start disabled by default, so the first toggle turns them on and saves
        // send_death_messages: true to config.yml.
        assertEquals("§eDeath messages §aenabled\n", run("discordchat toggle deaths"));
        assertTrue(Files.readString(new File(folder, "plugins/DiscordChat/config.yml").toPath())
                .contains("send_death_messages: true"));
        // Topic updates start enabled, so one toggle turns them off, and status then reports the
        // updater as disabled.
        assertEquals("§eChannel topic updates §cdisabled\n", run("discordchat toggle topic"));
        assertTrue(run("discordchat status").contains("§eTopic updater: §cDisabled"), output());
        // With no feature name the usage line is shown; with an unknown name the available
        // features are listed.
        assertTrue(run("discordchat toggle").startsWith("§cUsage: /discordchat toggle <deaths|"), output());
        assertTrue(run("discordchat toggle weather").startsWith("§cUnknown feature. Available:"), output());
    }

    @Test
    void refreshskinsSaysSkinsRefreshThemselves() throws Exception {
        assertTrue(run("discordchat refreshskins").contains("Skins auto-refresh every 5 minutes"), output());
    }

    @Test
    void unknownSubCommandAndMissingPermission() throws Exception {
        assertEquals("§cUnknown sub-command. Use /discordchat help.\n", run("discordchat foo"));
        run("join alice");
        // alice is not op yet, so reload is refused; once op, the same route reaches status.
        assertEquals("[to alice] §cYou don't have permission to do that.\n", run("sudo alice discordchat reload"));
        run("op alice");
        assertTrue(run("sudo alice discordchat status").contains("[to alice] §6=== DiscordChat Status ==="), output());
    }

    @Test
    void tabCompletesSubCommandsAndFeatures() throws Exception {
        // Completion filters by prefix: t matches only toggle, an empty word gives all five in
        // order, and after toggle, p gives playercount.
        assertEquals("[toggle]\n", run("tab discordchat t"));
        assertEquals("[help, reload, status, toggle, refreshskins]\n", run("tab discordchat "));
        assertEquals("[playercount]\n", run("tab discordchat toggle p"));
    }
}
