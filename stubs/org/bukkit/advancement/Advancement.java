package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

// Stand-in for the Bukkit API (stubs/): an advancement; recipe ones have no display.
public class Advancement {

    private final NamespacedKey key;
    private final AdvancementDisplay display;

    public Advancement(NamespacedKey key, AdvancementDisplay display) {
        this.key = key;
        this.display = display;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public AdvancementDisplay getDisplay() {
        return display;
    }
}
