// Stand-in for the Bukkit API (not Bukkit itself): the item types the plugin and its config.yml name.
package org.bukkit;

public enum Material {
    DIAMOND, EMERALD, GOLD_INGOT, DIAMOND_ORE, PAPER, STONE,
    CHEST, HOPPER, ENDER_PEARL, BOOK, BARRIER, ARROW
}
