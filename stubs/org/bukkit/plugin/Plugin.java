// Stand-in for the Bukkit API (not Bukkit itself): what listeners and tasks are registered for.
package org.bukkit.plugin;

public interface Plugin {
}
