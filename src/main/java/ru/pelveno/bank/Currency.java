/*
 * Maps each supported currency to the Bukkit Material that stands for it.
 */
package ru.pelveno.bank;

import org.bukkit.Material;

/**
 * Перечисление валют, поддерживаемых плагином.
 */
public enum Currency {
    DIAMOND(Material.DIAMOND),
    EMERALD(Material.EMERALD),
    GOLD(Material.GOLD_INGOT),
    DIAMOND_ORE(Material.DIAMOND_ORE);

    private final Material material;

    Currency(Material material){
        this.material = material;
    }

    public Material getMaterial(){
        return material;
    }

    /**
     * Upper-cases before valueOf, so "gold" gives GOLD. Unknown names give DIAMOND, and a null
     * name throws NullPointerException.
     */
    public static Currency fromString(String name){
        try {
            return Currency.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e){
            return DIAMOND;
        }
    }
}
