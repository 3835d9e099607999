// Stand-in for the Bukkit API (not Bukkit itself).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
