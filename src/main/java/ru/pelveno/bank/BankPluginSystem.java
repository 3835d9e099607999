package ru.pelveno.bank;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public class BankPluginSystem extends JavaPlugin {
    private static BankPluginSystem instance;
    private DataManager dataManager;
    private BankGUI bankGUI;
    private BankAPI bankAPI;
    private BankCommands commands;
    private ChatListener chatListener;
    private NotificationManager notificationManager;

    @Override
    public void onEnable() {
        // The static instance is set first so code built below can reach the plugin through
        // getInstance().
        instance = this;
        // This writes the bundled config only when none exists, before BankGUI reads its values.
        saveDefaultConfig();

        // Инициализация DataManager
        dataManager = new DataManager(this); // Передаём экземпляр BankPluginSystem
        bankAPI = new BankAPI(dataManager);

        // Инициализация GUI
        bankGUI = new BankGUI(this, bankAPI);

        // Инициализация команд
        commands = new BankCommands(bankGUI, bankAPI, this);

        // Инициализация слушателя чата
        chatListener = new ChatListener(this, bankAPI);

        // Регистрация команд
        getCommand("bank").setExecutor(commands);
        getCommand("bank").setTabCompleter(commands);
        getCommand("balance").setExecutor(commands);
        getCommand("transfer").setExecutor(commands);
        getCommand("transfer").setTabCompleter(commands);
        getCommand("deposit").setExecutor(commands);
        getCommand("withdraw").setExecutor(commands);
        getCommand("setcurrency").setExecutor(commands);
        getCommand("setcurrency").setTabCompleter(commands);
        getCommand("setbankname").setExecutor(commands);
        getCommand("bhelp").setExecutor(commands);

        // Регистрация слушателей событий
        getServer().getPluginManager().registerEvents(bankGUI, this); // Один слушатель для всех событий BankGUI
        getServer().getPluginManager().registerEvents(chatListener, this);

        // Запуск NotificationManager
        notificationManager = new NotificationManager(this);

        getLogger().info("BankPluginSystem включен успешно.");
    }

    @Override
    public void onDisable() {
        if (dataManager != null) {
            // The connection is closed before saveAll runs, so saveAll cannot rely on that
            // connection.
            dataManager.closeConnection();
            dataManager.saveAll();
        }
        if (notificationManager != null) {
            notificationManager.stop();
        }
        getLogger().info("BankPluginSystem выключен.");
    }

    public static BankPluginSystem getInstance() {
        return instance;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public BankAPI getBankAPI() {
        return bankAPI;
    }

    public BankGUI getBankGUI() {
        return bankGUI;
    }

    public ChatListener getChatListener() {
        return chatListener;
    }

    /**
     * Rebuilds data, API, GUI, commands and chat listener on top of the fresh config. The old
     * DataManager is marked as reloading, so nothing still holding it moves money.
     */
    public void reload() {
        if (dataManager != null) {
            dataManager.setReloading(true);
            dataManager.closeConnection();
        }
        if (notificationManager != null) notificationManager.stop();

        reloadConfig();

        dataManager = new DataManager(this);
        bankAPI = new BankAPI(dataManager);
        // The GUI must be built after reloadConfig, or it would build its slot map from the old
        // values.
        bankGUI = new BankGUI(this, bankAPI);
        commands = new BankCommands(bankGUI, bankAPI, this);
        chatListener = new ChatListener(this, bankAPI);

        getCommand("bank").setExecutor(commands);
        getCommand("bank").setTabCompleter(commands);
        getCommand("balance").setExecutor(commands);
        getCommand("transfer").setExecutor(commands);
        getCommand("transfer").setTabCompleter(commands);
        getCommand("deposit").setExecutor(commands);
        getCommand("withdraw").setExecutor(commands);
        getCommand("setcurrency").setExecutor(commands);
        getCommand("setcurrency").setTabCompleter(commands);
        getCommand("setbankname").setExecutor(commands);
        getCommand("bhelp").setExecutor(commands);

        // The earlier handlers are removed first, so each event reaches one GUI and one chat handler.
        HandlerList.unregisterAll(this);
        getServer().getPluginManager().registerEvents(bankGUI, this);
        getServer().getPluginManager().registerEvents(chatListener, this);

        notificationManager = new NotificationManager(this);
    }
}
