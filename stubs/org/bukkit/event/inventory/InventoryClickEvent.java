// Stand-in for the Bukkit API (not Bukkit itself): a click on a raw slot of the open inventory;
// raw slots past its size are the player's own inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent {
    private final Inventory inventory;
    private final Player whoClicked;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(Inventory inventory, Player whoClicked, int rawSlot, ClickType click) {
        this.inventory = inventory;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public Inventory getInventory() { return inventory; }
    public Player getWhoClicked() { return whoClicked; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public boolean isCancelled() { return cancelled; }
    /**
     * Cancelling changes nothing here, since this stub never moves items.
     */
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
