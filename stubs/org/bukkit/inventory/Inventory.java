// Stand-in for the Bukkit API (not Bukkit itself): slots that hold item stacks of up to 64.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.inventory.meta.ItemMeta;

public class Inventory {
    /**
     * Every type stacks to 64 here, whereas Bukkit caps each stack at its material's own maximum,
     * such as 1 for tools.
     */
    private static final int MAX_STACK = 64;
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return contents.length; }
    public String getTitle() { return title; }
    public ItemStack[] getContents() { return contents.clone(); }
    public void setItem(int slot, ItemStack item) { contents[slot] = item; }

    /** Tops up stacks of the same type first, then fills empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < contents.length && amount > 0; slot++) {
                    if (pass == 1 && contents[slot] == null) contents[slot] = new ItemStack(items[i].getType(), 0);
                    // Slots match by type alone, and new stacks get no meta. Bukkit matches with
                    // isSimilar, which also compares name and lore.
                    if (contents[slot] == null || contents[slot].getType() != items[i].getType()) continue;
                    int added = Math.min(amount, MAX_STACK - contents[slot].getAmount());
                    contents[slot].setAmount(contents[slot].getAmount() + added);
                    amount -= added;
                }
            }
            if (amount > 0) leftover.put(i, new ItemStack(items[i].getType(), amount));
        }
        return leftover;
    }

    /** Takes up to each stack's amount of its type; returns what could not be taken. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> missing = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int slot = 0; slot < contents.length && amount > 0; slot++) {
                // Type alone decides here too, so named items of that type are also taken.
                if (contents[slot] == null || contents[slot].getType() != items[i].getType()) continue;
                int taken = Math.min(amount, contents[slot].getAmount());
                contents[slot].setAmount(contents[slot].getAmount() - taken);
                if (contents[slot].getAmount() == 0) contents[slot] = null;
                amount -= taken;
            }
            if (amount > 0) missing.put(i, new ItemStack(items[i].getType(), amount));
        }
        return missing;
    }

    /** The title and one line per filled slot, as the stand-in server prints it. */
    public String describe() {
        StringBuilder text = new StringBuilder("\"" + ChatColor.stripColor(title) + "\" (" + contents.length + " slots)");
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] == null) continue;
            ItemMeta meta = contents[slot].getItemMeta();
            text.append("\n  ").append(slot).append(": ").append(contents[slot].getType()).append(" x").append(contents[slot].getAmount());
            if (meta.getDisplayName() != null) text.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append("\"");
            if (meta.getLore() != null) text.append(" ").append(ChatColor.stripColor(String.join(" | ", meta.getLore())));
        }
        return text.toString();
    }
}
