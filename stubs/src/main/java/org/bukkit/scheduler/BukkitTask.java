// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitTask, written for the plug-in's own build; not the real server.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
