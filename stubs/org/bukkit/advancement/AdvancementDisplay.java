package org.bukkit.advancement;

// Stand-in for the Bukkit API (stubs/): what an advancement shows.
public class AdvancementDisplay {

    private final String title;
    private final String description;

    public AdvancementDisplay(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
