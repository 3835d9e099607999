// Stand-in for the Bukkit API (not Bukkit itself): a task the stand-in server runs when its tick comes.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private long nextTick;
    private long period;
    private boolean cancelled;

    public void runTaskLater(Plugin plugin, long delay) {
        runTaskTimer(plugin, delay, 0);
    }

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        this.nextTick = Bukkit.getServer().getCurrentTick() + Math.max(1, delay);
        this.period = period;
        Bukkit.getServer().schedule(this);
    }

    /**
     * Bukkit throws if the task was never scheduled; this stub just sets the flag.
     */
    public void cancel() {
        cancelled = true;
    }

    /** Called by the server every tick; runs the task when due and says whether it stays scheduled. */
    public boolean tick(long currentTick) {
        if (!cancelled && currentTick >= nextTick) {
            run();
            nextTick = currentTick + period;
            return period > 0 && !cancelled;
        }
        return !cancelled;
    }
}
