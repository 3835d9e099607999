// Stand-in for the Bukkit API (not Bukkit itself).
package org.bukkit.event.inventory;

public enum ClickType {
    /**
     * Bukkit has many more click types.
     */
    LEFT, RIGHT, SHIFT_LEFT
}
