package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

// Stand-in for the Bukkit API (stubs/): the server's main thread, ticking 20 times a second
// (a tick is 50 ms), and a pool for asynchronous tasks. A task's exception is printed, as Bukkit logs it.
public class BukkitScheduler {

    private static final long TICK_MS = 50;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(
            task -> new Thread(task, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        main.schedule(logged(task), delay * TICK_MS, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(logged(task));
    }

    ScheduledFuture<?> runTaskTimerAsynchronously(Runnable task, long delay, long period) {
        return async.scheduleAtFixedRate(logged(task), delay * TICK_MS, period * TICK_MS, TimeUnit.MILLISECONDS);
    }

    // The server's part: runs a task on the main thread and waits for it
    public void runOnMainThread(Runnable task) throws Exception {
        main.submit(logged(task)).get();
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }
}
