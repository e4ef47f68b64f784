package org.bukkit.event.player;

import org.bukkit.entity.Player;

// Stand-in for the Bukkit API (stubs/): a chat line; no other plug-in runs here to cancel it.
public class AsyncPlayerChatEvent extends PlayerEvent {

    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return false;
    }
}
