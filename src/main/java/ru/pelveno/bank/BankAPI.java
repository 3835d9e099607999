/*
 * Gives other code a single entry point to the bank by forwarding every call to the DataManager
 * passed in at construction. Each Player overload takes the player's name and hands it to the
 * matching String overload, so every balance, transfer and history lookup is keyed by that name
 * string. The boolean results of deposit, withdraw and transfer are whatever DataManager returns.
 */
package ru.pelveno.bank;

import java.util.List;

import org.bukkit.entity.Player;

public class BankAPI {
    /**
     * The only state this class holds; all reads and writes go through this shared instance.
     */
    private final DataManager dataManager;

    public BankAPI(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public double getBalance(String playerName) { return dataManager.getBalance(playerName); }
    /**
     * Delegates by name, so the result is the record stored under whatever name the player
     * currently has.
     */
    public double getBalance(Player player) { return getBalance(player.getName()); }

    public void setBalance(String playerName, double amount) { dataManager.setBalance(playerName, amount); }
    public void setBalance(Player player, double amount) { setBalance(player.getName(), amount); }

    public boolean deposit(String playerName, double amount) { return dataManager.addBalance(playerName, amount); }
    public boolean deposit(Player player, double amount) { return deposit(player.getName(), amount); }

    public boolean withdraw(String playerName, double amount) { return dataManager.removeBalance(playerName, amount); }
    public boolean withdraw(Player player, double amount) { return withdraw(player.getName(), amount); }

    public boolean transfer(String from, String to, double amount) { return dataManager.transfer(from, to, amount); }
    public boolean transfer(Player from, Player to, double amount) { return transfer(from.getName(), to.getName(), amount); }
    /**
     * Lets the recipient be given as a bare name rather than a Player object.
     */
    public boolean transfer(Player from, String to, double amount) { return transfer(from.getName(), to, amount); }

    /**
     * The page number is passed through unchanged; how pages are sized and counted is decided by
     * DataManager.
     */
    public List<String> getTransactions(String playerName, int page) { return dataManager.getTransactions(playerName, page); }
    public List<String> getTransactions(Player player, int page) { return getTransactions(player.getName(), page); }

    public String getCurrency() { return dataManager.getCurrency(); }
    public Currency getCurrencyEnum() { return dataManager.getCurrencyEnum(); }

    public String getBankName() { return dataManager.getBankName(); }

    // Метод для получения типа хранилища
    public String getStorageType() {
        return dataManager.getStorageType();
    }
}
