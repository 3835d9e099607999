/*
 * Builds the bank's chest menus from the "gui-items" config section and handles clicks in them.
 * loadConfig reads the size, titles and item sections and maps main-menu slots to item keys.
 * openMainMenu and openHistoryMenu create inventories tagged with marker holders, and handleClick
 * tells the two menus apart by holder type. A click either runs a configured command with
 * placeholders filled in, or falls back to a built-in action: it sets a chat input state on the
 * plugin's ChatListener, opens a history page or closes the menu. The config fields and the slot
 * map are rebuilt only by loadConfig, so config changes take effect after reloadConfig.
 */
package ru.pelveno.bank;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The class is an InventoryHolder whose getInventory returns null. Menus are tagged with the
 * nested marker holders instead, and the class itself serves as the click listener.
 */
public class BankGUI implements InventoryHolder, Listener {
    private final BankPluginSystem plugin;
    private final BankAPI api;
    private int guiSize;
    private int transactionsPerPage;
    private String mainTitle;
    private String historyTitle;
    private ConfigurationSection guiItems;
    /**
     * Maps a main-menu slot index to its gui-items key and is read by handleClick. If two items
     * share a slot, the key iterated later overwrites the earlier one.
     */
    private Map<Integer, String> mainSlotToKey = new HashMap<>();

    // Маркерные holder'ы
    public static class MainBankHolder implements InventoryHolder {
        /**
         * Carries no inventory; only its type is checked in handleClick.
         */
        @Override public Inventory getInventory() { return null; }
    }
    /**
     * Stores the zero-based page a history inventory shows, so a navigation click knows which page
     * to move from.
     */
    public static class HistoryBankHolder implements InventoryHolder {
        private final int page;
        public HistoryBankHolder(int page) { this.page = page; }
        @Override public Inventory getInventory() { return null; }
        public int getPage() { return page; }
    }

    public BankGUI(BankPluginSystem plugin, BankAPI api) {
        this.plugin = plugin;
        this.api = api;
        loadConfig();
    }

    public void reloadConfig() {
        loadConfig();
    }

    private void loadConfig() {
        guiSize = plugin.getConfig().getInt("gui-size", 27);
        transactionsPerPage = plugin.getConfig().getInt("transactions-per-page", 10);
        mainTitle = plugin.getConfig().getString("gui-titles.main", "Главное меню банка");
        historyTitle = plugin.getConfig().getString("gui-titles.history", "История транзакций (страница %page%)");
        guiItems = plugin.getConfig().getConfigurationSection("gui-items");

        // Строим маппинг слотов для основного меню
        mainSlotToKey.clear();
        // With no gui-items section the map stays empty, so every main-menu click just closes the
        // menu.
        if (guiItems != null) {
            for (String key : guiItems.getKeys(false)) {
                if (isHistoryNav(key)) continue; // Пропускаем клавиши навигации — это кнопки истории!
                ConfigurationSection section = guiItems.getConfigurationSection(key);
                if (section != null) {
                    int slot = section.getInt("slot", -1);
                    // Slots outside 0..guiSize-1 are dropped, matching the size check in
                    // setGuiItem. For example, with gui-size 27 an item at slot 27 is neither
                    // drawn nor clickable.
                    if (slot >= 0 && slot < guiSize) {
                        mainSlotToKey.put(slot, key);
                    }
                }
            }
        }
    }

    private boolean isHistoryNav(String key) {
        return "history-prev".equals(key) || "history-next".equals(key);
    }

    public Inventory getInventory() {
        return null;
    }

    // Главное меню
    public void openMainMenu(Player player) {
        // Only the main title gets %bank% replaced; the history title only gets %page%.
        String title = mainTitle.replace("%bank%", api.getBankName());
        Inventory inv = Bukkit.createInventory(new BankGUI.MainBankHolder(), guiSize, title);
        if (guiItems != null) {
            for (String key : guiItems.getKeys(false)) {
                if (isHistoryNav(key)) continue;
                setGuiItem(inv, player, key);
            }
        }
        player.openInventory(inv);
    }

    // История
    public void openHistoryMenu(Player player, int page) {
        List<String> transactions = api.getTransactions(player, page);
        // Pages are zero-based internally but shown one-based, so page 0 is titled with "1".
        String title = historyTitle.replace("%page%", String.valueOf(page + 1));
        // History always uses 54 slots: slots 0-44 hold entries and the bottom row is left for the
        // navigation buttons.
        Inventory inv = Bukkit.createInventory(new BankGUI.HistoryBankHolder(page), 54, title);
        int idx = 0;
        for (String trans : transactions) {
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Each entry is prefixed with §7, so it shows gray unless the entry text sets its
                // own colour codes.
                meta.setDisplayName(ChatColor.translateAlternateColorCodes('§', "§7" + trans));
                item.setItemMeta(meta);
            }
            // Entries past the 45th are counted but not placed, so a page longer than 45 shows
            // only its first 45.
            if (idx < 45) inv.setItem(idx, item);
            idx++;
        }
        // The previous button appears only after the first page. The next button is always drawn,
        // even on the last page; handleHistoryNavClick refuses to move past the last page.
        if (page > 0 && guiItems != null) setGuiItem(inv, player, "history-prev");
        if (guiItems != null) setGuiItem(inv, player, "history-next");
        player.openInventory(inv);
    }

    /**
     * Draws one configured item at its configured slot. The slot is checked against this
     * inventory's own size, so navigation buttons may use slots up to 53 while main items must fit
     * gui-size.
     */
    private void setGuiItem(Inventory inv, Player player, String itemKey) {
        ConfigurationSection itemSection = guiItems != null ? guiItems.getConfigurationSection(itemKey) : null;
        if (itemSection == null) return;
        int slot = itemSection.getInt("slot", -1);
        if (slot < 0 || slot >= inv.getSize()) return;
        // The balance is fetched once per drawn item, not once per menu.
        double balance = api.getBalance(player);
        List<String> loreList = itemSection.getStringList("lore");
        // A missing lore key yields an empty list, which reaches createCustomItem as non-null, so
        // no lore is set.
        if (loreList != null && !loreList.isEmpty()) {
            loreList = replacePlaceholders(loreList, balance, api);
        }
        ItemStack item = createCustomItem(itemSection, loreList);
        inv.setItem(slot, item);
    }

    private ItemStack createCustomItem(ConfigurationSection section, List<String> customLore) {
        String matStr = section.getString("material", "STONE");
        // The literal "%currency%" as material makes the item follow the configured currency's
        // item (GOLD is a GOLD_INGOT). An unknown material name falls back to STONE.
        if ("%currency%".equals(matStr)) {
            matStr = api.getCurrencyEnum().getMaterial().name();
        }
        Material mat;
        try {
            // Enum valueOf needs the exact constant name, so "gold_ingot" in lower case also falls
            // back to STONE.
            mat = Material.valueOf(matStr);
        } catch (IllegalArgumentException e) {
            mat = Material.STONE;
        }

        String name = section.getString("name", "&fItem");
        List<String> lore = (customLore != null) ? customLore : section.getStringList("lore");
        int modelData = section.getInt("custom-model-data", 0);
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore.stream()
                        .map(s -> ChatColor.translateAlternateColorCodes('&', s))
                        .collect(Collectors.toList()));
            }
            // The default of 0 means no custom model data is set; only positive values are
            // applied.
            if (modelData > 0) meta.setCustomModelData(modelData);
            item.setItemMeta(meta);
        }
        return item;
    }

    // Placeholders для лора кнопок и командных строк
    private List<String> replacePlaceholders(List<String> lore, double balance, BankAPI api) {
        // Numbers are formatted with two decimals in the default locale. For example, a balance of
        // 1234.5 becomes "1234.50", and the default max-deposit of 10000 becomes "10000.00".
        String currency = api.getCurrency();
        String bank = api.getBankName();
        double maxDeposit = plugin.getConfig().getDouble("max-deposit-amount", 10000);

        return lore.stream()
                .map(s -> s
                        .replace("%balance%", String.format("%.2f", balance))
                        .replace("%max-deposit%", String.format("%.2f", maxDeposit))
                        .replace("%currency%", currency)
                        .replace("%bank%", bank))
                .collect(Collectors.toList());
    }

    /**
     * Fills the same placeholders as the lore, plus %player% with the clicker's name, for commands
     * run from menu buttons.
     */
    private String replaceCmdPlaceholders(String cmd, Player player) {
        double balance = api.getBalance(player);
        String currency = api.getCurrency();
        String bank = api.getBankName();
        double maxDeposit = plugin.getConfig().getDouble("max-deposit-amount", 10000);

        return cmd
                .replace("%player%", player.getName())
                .replace("%balance%", String.format("%.2f", balance))
                .replace("%max-deposit%", String.format("%.2f", maxDeposit))
                .replace("%currency%", currency)
                .replace("%bank%", bank);
    }

    // Обработка кликов
    @EventHandler
    public void handleClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        // Only inventories tagged with the marker holders are handled; every other inventory
        // passes through untouched.
        if (!(holder instanceof MainBankHolder) && !(holder instanceof HistoryBankHolder)) return;
        // The top inventory decides the holder, so clicks in the player's own inventory below the
        // menu are cancelled too.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();
        // A negative raw slot means a click outside the window, which is ignored.
        if (slot < 0) return;

        ChatListener chatListener = plugin.getChatListener();
        String prefix = plugin.getConfig().getString("message-prefix", "§6[Банк] §f");

        if (holder instanceof MainBankHolder) {
            // Player-inventory slots have raw slots at or above the menu size, so they are never
            // in the map and close the menu like an empty cell does.
            String key = mainSlotToKey.get(slot);
            if (key != null) {
                handleMainItemClick(player, key, event.getClick(), chatListener, prefix);
            } else {
                player.closeInventory();
                chatListener.clearInputState(player);
            }
        } else if (holder instanceof HistoryBankHolder) {
            String key = getHistoryNavKey(slot);
            HistoryBankHolder histHolder = (HistoryBankHolder) holder;
            if (key != null) {
                int currentPage = histHolder.getPage();
                int totalTrans = getTotalTransactions(player);
                // Counts pages by rounding up. For example, 23 transactions at 10 per page give 3
                // pages and maxPage 2; with none, maxPage is -1 and next never advances. This
                // matches the API's paging only if it returns transactions-per-page entries per
                // page.
                int totalPages = (int) Math.ceil((double) totalTrans / transactionsPerPage);
                handleHistoryNavClick(player, key, event.getClick(), currentPage, totalPages - 1, chatListener);
            } else {
                player.closeInventory();
                chatListener.clearInputState(player);
            }
        }
    }

    /**
     * Scans the config on every click, and the first navigation key whose slot equals the clicked
     * slot wins.
     */
    private String getHistoryNavKey(int slot) {
        if (guiItems == null) return null;
        for (String key : guiItems.getKeys(false)) {
            if (isHistoryNav(key)) {
                int s = guiItems.getConfigurationSection(key).getInt("slot", -1);
                if (s == slot) return key;
            }
        }
        return null;
    }

    /**
     * Reads page after page until the API returns an empty batch. This costs one call per page
     * plus one, and it runs on every navigation click.
     */
    private int getTotalTransactions(Player player) {
        int total = 0;
        int p = 0;
        while (true) {
            List<String> batch = api.getTransactions(player, p);
            if (batch.isEmpty()) break;
            total += batch.size();
            p++;
        }
        return total;
    }

    private void handleMainItemClick(Player player, String key, ClickType clickType, ChatListener chatListener, String prefix) {
        ConfigurationSection itemSec = guiItems.getConfigurationSection(key);
        if (itemSec == null) {
            player.closeInventory();
            chatListener.clearInputState(player);
            return;
        }
        // Only a plain left click uses left-click-command; right, shift and middle clicks all use
        // right-click-command.
        String cmdKey = clickType == ClickType.LEFT ? "left-click-command" : "right-click-command";
        String cmd = itemSec.getString(cmdKey, "");
        if (!cmd.isEmpty()) {
            // The command runs from the console when command-executor is "console", ignoring case;
            // any other value runs it as the player.
            String executor = itemSec.getString("command-executor", "player");
            String finalCmd = replaceCmdPlaceholders(cmd, player);
            if ("console".equalsIgnoreCase(executor)) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
            } else {
                player.performCommand(finalCmd);
            }
            player.closeInventory();
            chatListener.clearInputState(player);
        } else {
            // When no command is configured, built-in actions are chosen by key. Deposit, withdraw
            // and transfer set the chat input state before closing and prompting, so the next chat
            // line is read as the answer. History opens page 0 without clearing the state, and
            // close or any other key closes and clears it.
            switch (key) {
                case "deposit":
                    chatListener.setInputState(player, InputState.WAITING_DEPOSIT_AMOUNT);
                    player.closeInventory();
                    player.sendMessage(prefix + "§aВведите сумму для пополнения:");
                    break;
                case "withdraw":
                    chatListener.setInputState(player, InputState.WAITING_WITHDRAW_AMOUNT);
                    player.closeInventory();
                    player.sendMessage(prefix + "§aВведите сумму для снятия:");
                    break;
                case "transfer":
                    chatListener.setInputState(player, InputState.WAITING_TRANSFER_PLAYER);
                    player.closeInventory();
                    player.sendMessage(prefix + "§aВведите ник игрока для перевода:");
                    break;
                case "history":
                    openHistoryMenu(player, 0);
                    break;
                case "close":
                    player.closeInventory();
                    chatListener.clearInputState(player);
                    break;
                default:
                    player.closeInventory();
                    chatListener.clearInputState(player);
                    break;
            }
        }
    }

    private void handleHistoryNavClick(Player player, String key, ClickType clickType, int currentPage, int maxPage, ChatListener chatListener) {
        ConfigurationSection itemSec = guiItems.getConfigurationSection(key);
        // Unlike the main menu, a missing section leaves the history menu open and does nothing.
        if (itemSec == null) return;
        String cmdKey = clickType == ClickType.LEFT ? "left-click-command" : "right-click-command";
        String cmd = itemSec.getString(cmdKey, "");
        if (!cmd.isEmpty()) {
            String executor = itemSec.getString("command-executor", "player");
            String finalCmd = replaceCmdPlaceholders(cmd, player);
            if ("console".equalsIgnoreCase(executor)) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
            } else {
                player.performCommand(finalCmd);
            }
            player.closeInventory();
            chatListener.clearInputState(player);
        } else if ("history-prev".equals(key) && currentPage > 0) {
            openHistoryMenu(player, currentPage - 1);
        } else if ("history-next".equals(key) && currentPage < maxPage) {
            openHistoryMenu(player, currentPage + 1);
        }
    }
}
