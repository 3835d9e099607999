// Stand-in for the Bukkit API (not Bukkit itself): a player's 36 slots.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(null, 36, "Inventory");
    }
}
