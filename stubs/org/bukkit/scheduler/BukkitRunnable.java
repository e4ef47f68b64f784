package org.bukkit.scheduler;

import java.util.concurrent.ScheduledFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

// Stand-in for the Bukkit API (stubs/): a task that can schedule and cancel itself.
public abstract class BukkitRunnable implements Runnable {

    private ScheduledFuture<?> task;

    public void runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(this, delay, period);
    }

    public void cancel() {
        task.cancel(false);
    }

    public boolean isCancelled() {
        return task != null && task.isCancelled();
    }
}
