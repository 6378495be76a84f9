// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitScheduler, written for the plug-in's own build; not the real server.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread (20 ticks a second) or on worker threads. Delays and periods are in ticks. */
public interface BukkitScheduler {
    /** On the main thread, at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** On the main thread, after the delay. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** On a worker thread, at once. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** On worker threads, after the delay, then every period. */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** On the main thread, at the next tick; the future gives its result. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);

    /** Cancels every pending task of the plug-in. */
    void cancelTasks(Plugin plugin);
}
