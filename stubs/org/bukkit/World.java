// Stand-in for the Bukkit API (not Bukkit itself): a world that only reports items dropped in it.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("[" + name + "] dropped " + item.getType() + " x" + item.getAmount() + " at " + location);
    }
}
