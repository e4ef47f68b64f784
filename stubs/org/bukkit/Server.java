package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/*
 * Stand-in for a Minecraft server running the Bukkit API (stubs/), not a game: it loads the
 * plug-in named by plugin.yml on the classpath into plugins/<name>/, enables it, runs its
 * scheduler, and takes console lines, each run on the main thread:
 *   join NAME | quit NAME | chat NAME TEXT | death NAME TEXT
 *   advancement NAME namespace:key [TITLE | DESCRIPTION]    (no title: a recipe-like one without display)
 *   op NAME | sudo NAME COMMAND LINE (a player types it) | tab COMMAND LINE (completes the last word)
 *   any other line is a command run by the console; stop (or end of input) disables the plug-in and exits.
 */
public class Server {

    private final File folder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Bukkit's console is an op but still lacks permissions whose default is false or not
            // op; this one has every permission.
            return true;
        }
    };

    public Server(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
                .keySet().forEach(label -> commands.put(label, new PluginCommand()));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((permission, entry) -> permissionDefaults.put(permission, String.valueOf(entry.get("default"))));
        String name = (String) description.get("name");
        File dataFolder = new File(folder, "plugins/" + name);
        dataFolder.mkdirs();
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, dataFolder);
        scheduler.runOnMainThread(plugin::onEnable);
    }

    public void stop() throws Exception {
        scheduler.runOnMainThread(plugin::onDisable);
        scheduler.shutdown();
    }

    public void console(String line) throws Exception {
        if (!line.isBlank()) {
            scheduler.runOnMainThread(() -> handle(line.stripLeading()));
        }
    }

    private void handle(String line) {
        String[] words = line.split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        Player player = words.length > 1 ? players.get(words[1]) : null;
        if (player == null && Set.of("quit", "chat", "death", "advancement", "sudo").contains(words[0])) {
            System.out.println("No player online named " + (words.length > 1 ? words[1] : ""));
            return;
        }
        switch (words[0]) {
            case "join":
                player = new Player(words[1]);
                players.put(player.getName(), player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
                break;
            case "quit":
                // The player still counts as online while the event is handled
                pluginManager.callEvent(new PlayerQuitEvent(player));
                players.remove(player.getName());
                break;
            case "chat":
                pluginManager.callEvent(new AsyncPlayerChatEvent(player, rest));
                break;
            case "death":
                pluginManager.callEvent(new PlayerDeathEvent(player, rest));
                break;
            case "advancement":
                String[] advancement = rest.split(" ", 2);
                String[] key = advancement[0].split(":", 2);
                String[] display = advancement.length > 1 ? advancement[1].split("\\s*\\|\\s*", 2) : null;
                pluginManager.callEvent(new PlayerAdvancementDoneEvent(player, new Advancement(new NamespacedKey(key[0], key[1]),
                        display == null ? null : new AdvancementDisplay(display[0], display.length > 1 ? display[1] : ""))));
                break;
            case "op":
                ops.add(words[1]);
                System.out.println("Made " + words[1] + " a server operator");
                break;
            case "sudo":
                dispatch(player, rest);
                break;
            case "tab":
                String[] typed = line.replaceFirst("^tab /?", "").split(" ", -1);
                PluginCommand command = commands.get(typed[0]);
                System.out.println(command == null ? "[]"
                        : command.tabComplete(console, typed[0], Arrays.copyOfRange(typed, 1, typed.length)));
                break;
            default:
                dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || !command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            // Bukkit shows the command's usage when its executor returns false; this stub reports
            // the command as unknown in that case too.
            sender.sendMessage("Unknown command: " + words[0]);
        }
    }

    public boolean hasPermission(Player player, String permission) {
        String permissionDefault = permissionDefaults.get(permission);
        // Bukkit also honours the not op default and grants ops any undeclared permission. Here
        // only true, or op for a player made op, grants a permission, so undeclared ones are
        // denied to everyone.
        return "true".equals(permissionDefault) || "op".equals(permissionDefault) && ops.contains(player.getName());
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public String getName() {
        return "Stand-in Minecraft Server";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // Bukkit returns an unmodifiable view; this is the live map's values.
        return players.values();
    }

    public int getMaxPlayers() {
        // Bukkit returns the configured player limit; this stub always says 20.
        return 20;
    }

    public void broadcastMessage(String message) {
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
    }
}
