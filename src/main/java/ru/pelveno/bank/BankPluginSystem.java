package ru.pelveno.bank;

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
     * Rebuilds data, API, commands and chat listener on top of the fresh config. The same BankGUI
     * object is kept but still holds the previous BankAPI.
     */
    public void reload() {
        if (dataManager != null) dataManager.closeConnection();
        if (notificationManager != null) notificationManager.stop();

        reloadConfig();
        // The GUI reload must follow reloadConfig, or it would rebuild its slot map from the old
        // values.
        bankGUI.reloadConfig();

        dataManager = new DataManager(this);
        bankAPI = new BankAPI(dataManager);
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

        // Registering again does not remove the earlier handlers, so each reload adds another set
        // of GUI and chat handlers.
        getServer().getPluginManager().registerEvents(bankGUI, this);
        getServer().getPluginManager().registerEvents(chatListener, this);

        notificationManager = new NotificationManager(this);
    }
}
