// Stand-in for the Bukkit API (not Bukkit itself): static access to the one stand-in Server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;
    private static final BukkitScheduler scheduler = new BukkitScheduler();

    private Bukkit() {}

    /**
     * Replaces the server on every call, unlike Bukkit, which refuses to set its server a second
     * time.
     */
    public static void setServer(Server newServer) { server = newServer; }
    public static Server getServer() { return server; }
    public static BukkitScheduler getScheduler() { return scheduler; }

    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }
}
