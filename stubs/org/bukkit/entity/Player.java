// Stand-in for the Bukkit API (not Bukkit itself): a player of the stand-in server; what they are
// shown is printed as "[NAME] text", colour codes removed.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean online = true;
    private boolean op;
    private Inventory openInventory;

    public class Spigot {
        public void sendMessage(BaseComponent component) {
            Player.this.sendMessage(component.toLegacyText());
        }
    }

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()); }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }
    /** plugin.yml gives bank.admin to ops only ("default: op"). */
    @Override public boolean hasPermission(String permission) { return op; }
    public PlayerInventory getInventory() { return inventory; }
    public World getWorld() { return server.getWorld(); }
    /**
     * Always this spot, whereas Bukkit gives the player's actual position.
     */
    public Location getLocation() { return new Location(getWorld(), 0, 64, 0); }
    /**
     * This is null when nothing is open, whereas Bukkit returns an InventoryView, which is the
     * player's crafting view when no other inventory is open.
     */
    public Inventory getOpenInventory() { return openInventory; }
    public Spigot spigot() { return new Spigot(); }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        server.print("[" + name + "] opened " + inventory.describe());
    }

    public void closeInventory() {
        // No InventoryCloseEvent is fired, unlike Bukkit.
        if (openInventory == null) return;
        server.print("[" + name + "] closed \"" + ChatColor.stripColor(openInventory.getTitle()) + "\"");
        openInventory = null;
    }
}
