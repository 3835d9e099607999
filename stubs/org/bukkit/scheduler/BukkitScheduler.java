// Stand-in for the Bukkit API (not Bukkit itself): hands a task to the stand-in server's next tick.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    public void runTask(Plugin plugin, Runnable task) {
        new BukkitRunnable() {
            @Override
            public void run() { task.run(); }
        }.runTaskLater(plugin, 0);
    }
}
