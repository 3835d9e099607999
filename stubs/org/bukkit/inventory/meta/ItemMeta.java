// Stand-in for the Bukkit API (not Bukkit itself): an item's name, lore and model data.
package org.bukkit.inventory.meta;

import java.util.List;

public class ItemMeta {
    private String displayName;
    private List<String> lore;
    private int customModelData;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public List<String> getLore() { return lore; }
    public void setLore(List<String> lore) { this.lore = lore; }
    public void setCustomModelData(int customModelData) { this.customModelData = customModelData; }
}
