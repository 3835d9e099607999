/*
 * Keeps per-player bank balances and transaction histories in one of three stores chosen from
 * plugin config: YAML files, SQLite or MySQL. When a database connection fails, at startup or on a
 * later reconnect, storageType switches to "yaml" and the YAML files are used from then on.
 * Deposits and withdrawals move currency items between an online player's inventory and their
 * balance. Transfers change only the two stored balances. Every SQL path calls initSQL first to
 * reopen a closed connection, then goes through getBalance, setBalance and addTransaction. Money
 * operations are refused while the reloading flag is set; deposits and withdrawals are also
 * refused during the ten seconds after onPlayerJoin.
 */
package ru.pelveno.bank;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitRunnable;

public class DataManager {

    private final BankPluginSystem plugin;
    private String currency = "DIAMOND";
    private String bankName = "Банк";
    /**
     * Lower-cased in loadSettings. "mysql" and "sqlite" select a database and any other value
     * means YAML. The init methods overwrite it with "yaml" when a connection fails.
     */
    private String storageType;
    /**
     * Set only by initYAML, so these stay null while SQL storage works; the YAML branches run only
     * when isSQLStorage is false.
     */
    private File balancesFile, transactionsFile;
    private FileConfiguration balancesConfig, transactionsConfig;
    private Connection sqlConnection;
    /**
     * Joined directly onto the table names in every SQL statement text.
     */
    private String tablePrefix;
    /**
     * Formats both YAML history entries and SQL timestamps, so both stores show dates in the same
     * form.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Join time in epoch milliseconds per player UUID. onPlayerJoin writes it and removes it after
     * 200 ticks; addBalance and removeBalance refuse calls while an entry is under 10000 ms old.
     */
    private final Map<UUID, Long> playerJoinTime = new HashMap<>();
    /**
     * While true, addBalance, removeBalance and transfer return false before touching any balance
     * or inventory.
     */
    private boolean reloading = false;

    public DataManager(BankPluginSystem plugin) {
        this.plugin = plugin;
        // Settings must be read first, because initStorage switches on storageType and
        // createTables uses tablePrefix.
        loadSettings();
        initStorage();
    }

    public void setReloading(boolean reloading) {
        this.reloading = reloading;
    }

    private void loadSettings() {
        currency = plugin.getConfig().getString("currency", "DIAMOND");
        bankName = plugin.getConfig().getString("bank-name", "Банк");
        // Lower-casing lets "MySQL" or "SQLITE" in config still match the switch cases.
        storageType = plugin.getConfig().getString("storage-type", "yaml").toLowerCase();
        tablePrefix = plugin.getConfig().getString("mysql.table-prefix", "bank_");
    }

    private void initStorage() {
        switch (storageType) {
            case "mysql": initMySQL(); break;
            case "sqlite": initSQLite(); break;
            default: initYAML(); break;
        }
    }

    private void initYAML() {
        balancesFile = new File(plugin.getDataFolder(), "balances.yml");
        transactionsFile = new File(plugin.getDataFolder(), "transactions.yml");
        // A failed create is only logged, and loading still goes ahead on the next lines.
        if (!balancesFile.exists()) try { balancesFile.createNewFile(); } catch (IOException e) { plugin.getLogger().warning("Не удалось создать balances.yml"); }
        if (!transactionsFile.exists()) try { transactionsFile.createNewFile(); } catch (IOException e) { plugin.getLogger().warning("Не удалось создать transactions.yml"); }
        balancesConfig = YamlConfiguration.loadConfiguration(balancesFile);
        transactionsConfig = YamlConfiguration.loadConfiguration(transactionsFile);
        plugin.getLogger().info("[Bank] Используется YAML-хранилище.");
    }

    private void initSQLite() {
        try {
            // Returns early while an open connection exists, so the initSQL call before each query
            // reconnects only after the connection has been closed.
            if (sqlConnection != null && !sqlConnection.isClosed()) return;
            // A missing driver throws here and is caught below, which moves storage to YAML.
            Class.forName("org.sqlite.JDBC");
            File dbFile = new File(plugin.getDataFolder(), "bank.db");
            if (!dbFile.exists()) dbFile.createNewFile();
            sqlConnection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            sqlConnection.setAutoCommit(true);
            createTables();
            plugin.getLogger().info("[Bank] Успешно подключено к локальной БД (SQLite: " + dbFile.getAbsolutePath() + ")");
        } catch (Exception e) {
            plugin.getLogger().warning("Ошибка подключения к SQLite: " + e.getMessage());
            e.printStackTrace();
            // From here on isSQLStorage is false, so balances already in the database are no
            // longer read this session.
            storageType = "yaml";
            initYAML();
        }
    }

    private void initMySQL() {
        try {
            // Same early return as in initSQLite, so repeated calls reuse one open connection.
            if (sqlConnection != null && !sqlConnection.isClosed()) return;
            Class.forName("com.mysql.cj.jdbc.Driver");
            // Every connection setting has a default, so a config without a mysql section still
            // makes a connection attempt.
            String host = plugin.getConfig().getString("mysql.host", "localhost");
            int port = plugin.getConfig().getInt("mysql.port", 3306);
            String db = plugin.getConfig().getString("mysql.database", "bank_db");
            String user = plugin.getConfig().getString("mysql.username", "root");
            String pass = plugin.getConfig().getString("mysql.password", "password");
            sqlConnection = DriverManager.getConnection(
                    "jdbc:mysql://" + host + ":" + port + "/" + db + "?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true",
                    user, pass);
            createTables();
            plugin.getLogger().info("[Bank] Успешно подключено к MySQL.");
        } catch (Exception e) {
            plugin.getLogger().warning("Ошибка подключения к MySQL: " + e.getMessage());
            e.printStackTrace();
            storageType = "yaml";
            initYAML();
        }
    }

    private void createTables() {
        if (sqlConnection == null) return;
        String balancesTable = tablePrefix + "balances";
        String transactionsTable = tablePrefix + "transactions";
        try (Statement stmt = sqlConnection.createStatement()) {
            // storageType is still "sqlite" or "mysql" here, because the fallback sets "yaml" only
            // after a failure.
            if ("sqlite".equalsIgnoreCase(storageType)) {
                stmt.execute("CREATE TABLE IF NOT EXISTS " + balancesTable + " (player TEXT PRIMARY KEY, balance REAL DEFAULT 0)");
                stmt.execute("CREATE TABLE IF NOT EXISTS " + transactionsTable + " (id INTEGER PRIMARY KEY AUTOINCREMENT, player TEXT, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, description TEXT)");
            } else {
                stmt.execute("CREATE TABLE IF NOT EXISTS " + balancesTable + " (player VARCHAR(36) PRIMARY KEY, balance DOUBLE DEFAULT 0)");
                stmt.execute("CREATE TABLE IF NOT EXISTS " + transactionsTable + " (id INT AUTO_INCREMENT PRIMARY KEY, player VARCHAR(36), timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, description TEXT)");
            }
        } catch (SQLException e) {
            // A failed table creation is only logged; the connection stays open and later queries
            // report their own errors.
            plugin.getLogger().warning("Ошибка создания таблиц: " + e.getMessage());
        }
    }

    /**
     * Looks up a balance by player name, not by UUID, so the same name always maps to the same
     * account in every store.
     */
    public double getBalance(String playerName) {
        if (isSQLStorage()) {
            initSQL();
            try (PreparedStatement ps = sqlConnection.prepareStatement("SELECT balance FROM " + tablePrefix + "balances WHERE player = ?")) {
                ps.setString(1, playerName);
                ResultSet rs = ps.executeQuery();
                // A player with no row reads as 0, so a missing account and an empty account look
                // the same. SQL errors return NaN, which setBalance refuses to write.
                return rs.next() ? rs.getDouble("balance") : 0;
            } catch (SQLException e) {
                plugin.getLogger().warning("Ошибка чтения баланса: " + e.getMessage());
                return Double.NaN;
            }
        } else {
            // YAML keeps each balance under the key "<name>.balance" and also reads a missing key
            // as 0.
            return balancesConfig.getDouble(playerName + ".balance", 0);
        }
    }

    /**
     * Returns false when nothing was written: for NaN, a failed read, or on an SQL error.
     */
    public boolean setBalance(String playerName, double amount) {
        if (Double.isNaN(amount)) return false;
        if (isSQLStorage()) {
            initSQL();
            // MySQL has no ON CONFLICT clause, it uses ON DUPLICATE KEY
            String upsertSql = "mysql".equalsIgnoreCase(storageType)
                    ? "INSERT INTO " + tablePrefix + "balances (player, balance) VALUES (?, ?) ON DUPLICATE KEY UPDATE balance = ?"
                    : "INSERT INTO " + tablePrefix + "balances (player, balance) VALUES (?, ?) ON CONFLICT(player) DO UPDATE SET balance = ?";
            try (PreparedStatement ps = sqlConnection.prepareStatement(upsertSql)) {
                ps.setString(1, playerName);
                ps.setDouble(2, amount);
                // The amount is bound twice, once for the insert values and once for the update
                // clause.
                ps.setDouble(3, amount);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("Ошибка установки баланса: " + e.getMessage());
                return false;
            }
        } else {
            balancesConfig.set(playerName + ".balance", amount);
            // Each YAML balance write saves the whole balances file right away.
            saveBalances();
        }
        return true;
    }

    /**
     * Matches on material only, so any item of the currency material counts toward the total.
     */
    private int countItems(PlayerInventory inv, Material mat) {
        int count = 0;
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() == mat) count += item.getAmount();
        }
        return count;
    }

    /**
     * Takes up to floor(amount) currency items from an online player's inventory and credits
     * exactly the number removed.
     */
    public boolean addBalance(String playerName, double amount) {
        if (reloading) return false;
        Player player = Bukkit.getPlayer(playerName);
        if (player == null || !player.isOnline()) return false;
        UUID uuid = player.getUniqueId();
        Long joinTime = playerJoinTime.get(uuid);
        // Operations are blocked for 10 seconds after joining
        if (joinTime != null && (System.currentTimeMillis() - joinTime) < 10000) return false;
        if (amount <= 0) return false;

        Currency cur = getCurrencyEnum();
        Material mat = cur.getMaterial();
        // For example, 12.7 gives requested = 12, so the fractional part is never deposited.
        int requested = (int) Math.floor(amount);
        double maxDeposit = plugin.getConfig().getDouble("max-deposit-amount", 10000.0);
        // The limit is compared with the amount before flooring: with the default 10000.0, 10000.5
        // is refused even though only 10000 would be taken.
        if (amount > maxDeposit) {
            player.sendMessage(ChatColor.RED + "Сумма превышает максимум: " + maxDeposit);
            return false;
        }

        PlayerInventory inv = player.getInventory();
        int before = countItems(inv, mat);
        inv.removeItem(new ItemStack(mat, requested));
        int after = countItems(inv, mat);
        // Counting before and after removeItem gives the number actually taken. For example, with
        // 30 held and 64 requested, before is 30, after is 0 and 30 is deposited, and the message
        // reports 34 short.
        int deposited = before - after;

        if (deposited > 0) {
            double currentBal = getBalance(playerName);
            // A balance that cannot be read or written gives the items back.
            if (!setBalance(playerName, currentBal + deposited)) {
                inv.addItem(new ItemStack(mat, deposited));
                return false;
            }
            // The history entry is written only after the balance write succeeds, so a refused
            // deposit leaves no record.
            addTransaction(playerName, "Пополнение: +" + deposited);
            String message = ChatColor.GREEN + "Пополнено на счёт: +" + deposited + " " + cur.name();
            if (deposited < requested) {
                message += ChatColor.YELLOW + " (не хватило " + (requested - deposited) + " из " + requested + ")";
            }
            player.sendMessage(message);
            return true;
        } else {
            player.sendMessage(ChatColor.RED + "Недостаточно предметов в инвентаре для " + requested + " " + cur.name() + "!");
            return false;
        }
    }

    /**
     * Pays currency items out to an online player and debits what was handed over. Items that do
     * not fit in the inventory are dropped at the player's feet and are debited too.
     */
    public boolean removeBalance(String playerName, double amount) {
        if (reloading) return false;
        Player player = Bukkit.getPlayer(playerName);
        if (player == null || !player.isOnline()) return false;
        UUID uuid = player.getUniqueId();
        Long joinTime = playerJoinTime.get(uuid);
        // Operations are blocked for 10 seconds after joining
        if (joinTime != null && (System.currentTimeMillis() - joinTime) < 10000) return false;
        if (amount <= 0) return false;

        // The balance is checked against the amount before flooring, while the debit below uses
        // floor(amount). For example, 10.5 needs a balance of at least 10.5 and debits 10.
        double currentBal = getBalance(playerName);
        if (currentBal < amount) return false;
        Currency cur = getCurrencyEnum();
        Material mat = cur.getMaterial();
        int requested = (int) Math.floor(amount);
        double maxWithdraw = plugin.getConfig().getDouble("max-withdraw-amount", 10000.0);
        // The withdrawal limit is checked only after the balance check, and it sends no message to
        // the player.
        if (amount > maxWithdraw) return false;

        PlayerInventory inv = player.getInventory();
        // addItem returns the stacks that did not fit; adding up their amounts gives the part that
        // stayed out of the inventory.
        HashMap<Integer, ItemStack> leftover = inv.addItem(new ItemStack(mat, requested));
        int leftoverAmount = 0;
        for (ItemStack l : leftover.values()) leftoverAmount += l.getAmount();
        // For example, 64 requested with room for 50 leaves 14 over; 64 is debited and the other
        // 14 are dropped. A failed write takes the items back.
        int withdrawn = requested - leftoverAmount;
        // When nothing fit at all, nothing is debited and no items are dropped.
        if (withdrawn > 0) {
            if (!setBalance(playerName, currentBal - requested)) {
                inv.removeItem(new ItemStack(mat, withdrawn));
                return false;
            }
            addTransaction(playerName, "Снятие: -" + requested);
            player.sendMessage(ChatColor.GREEN + "Снято со счёта: -" + requested + " " + cur.name());
            if (withdrawn < requested) {
                player.sendMessage(ChatColor.YELLOW + "В инвентаре поместилось только " + withdrawn + " из " + requested + ". Остаток сброшен на землю.");
                // The items are dropped only after the debit succeeds, so a failed write never
                // leaves dropped items behind.
                for (ItemStack drop : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), drop);
                }
            }
            return true;
        } else {
            player.sendMessage(ChatColor.RED + "Недостаточно места в инвентаре для " + requested + " " + cur.name() + "!");
            return false;
        }
    }

    /**
     * Moves floor(amount) from one stored balance to another by name. Neither player needs to be
     * online, and no items move.
     */
    public boolean transfer(String from, String to, double amount) {
        if (reloading) return false;
        // Names are compared ignoring case here, while balances are keyed by the exact name given.
        if (from.equalsIgnoreCase(to)) {
            Player fromPlayer = Bukkit.getPlayer(from);
            if (fromPlayer != null) fromPlayer.sendMessage(ChatColor.RED + "Нельзя переводить средства самому себе.");
            return false;
        }
        double fromBal = getBalance(from);
        double minAmount = plugin.getConfig().getDouble("min-transfer-amount", 0.01);
        // The checks use the amount before flooring. For example, 5.9 needs a balance of 5.9 and
        // moves 5.
        if (fromBal < amount || amount < minAmount) {
            Player fromPlayer = Bukkit.getPlayer(from);
            if (fromPlayer != null)
                fromPlayer.sendMessage(ChatColor.RED + "Недостаточно средств на счёте или сумма ниже минимума.");
            return false;
        }
        int transferred = (int) Math.floor(amount);
        // The sender is debited before the recipient's balance is read and credited. A failed
        // write stops the transfer, and a failed credit restores the sender.
        if (!setBalance(from, fromBal - transferred)) return false;
        double toBal = getBalance(to);
        if (!setBalance(to, toBal + transferred)) {
            setBalance(from, fromBal);
            return false;
        }
        addTransaction(from, "Перевод " + to + ": -" + transferred);
        addTransaction(to, "Перевод от " + from + ": +" + transferred);
        // For YAML this saves both files again. On SQL the individual statements have already been
        // executed.
        saveAll();
        Player fromP = Bukkit.getPlayer(from);
        if (fromP != null) fromP.sendMessage(ChatColor.GREEN + "Переведено " + to + ": -" + transferred + " " + getCurrency());
        Player toP = Bukkit.getPlayer(to);
        if (toP != null) toP.sendMessage(ChatColor.GREEN + "Получено от " + from + ": +" + transferred + " " + getCurrency());
        return true;
    }

    /**
     * Appends one history line for a player and trims that player's history to the configured
     * maximum.
     */
    private void addTransaction(String playerName, String desc) {
        if (isSQLStorage()) {
            initSQL();
            int maxTrans = plugin.getConfig().getInt("max-transactions", 100);
            try {
                // Trim the player's history to the newest maxTrans entries
                String deleteSql = "DELETE FROM " + tablePrefix + "transactions WHERE player = ? " +
                        "AND id NOT IN (SELECT id FROM (SELECT id FROM " + tablePrefix + "transactions " +
                        "WHERE player = ? ORDER BY timestamp DESC LIMIT ?) t)";
                try (PreparedStatement deletePs = sqlConnection.prepareStatement(deleteSql)) {
                    deletePs.setString(1, playerName);
                    deletePs.setString(2, playerName);
                    deletePs.setInt(3, maxTrans);
                    deletePs.executeUpdate();
                }
                try (PreparedStatement ps = sqlConnection.prepareStatement(
                        "INSERT INTO " + tablePrefix + "transactions (player, description) VALUES (?, ?)")) {
                    ps.setString(1, playerName);
                    ps.setString(2, desc);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Ошибка добавления транзакции: " + e.getMessage());
            }
        } else {
            List<String> trans = transactionsConfig.getStringList(playerName);
            // YAML history is kept newest first by inserting at index 0, so cutting the list to
            // maxTrans drops the oldest entries.
            trans.add(0, dateFormat.format(new Date()) + ": " + desc);
            int maxTrans = plugin.getConfig().getInt("max-transactions", 100);
            if (trans.size() > maxTrans) trans = trans.subList(0, maxTrans);
            transactionsConfig.set(playerName, trans);
            saveTransactions();
        }
    }

    /**
     * Returns one page of history, newest first in both stores. page is zero-based: page 2 with 10
     * per page skips 20 entries.
     */
    public List<String> getTransactions(String playerName, int page) {
        if (isSQLStorage()) {
            initSQL();
            List<String> result = new ArrayList<>();
            int perPage = plugin.getConfig().getInt("transactions-per-page", 10);
            int offset = page * perPage;
            try (PreparedStatement ps = sqlConnection.prepareStatement(
                    "SELECT timestamp, description FROM " + tablePrefix + "transactions WHERE player = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?")) {
                ps.setString(1, playerName);
                ps.setInt(2, perPage);
                ps.setInt(3, offset);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    Timestamp ts = rs.getTimestamp("timestamp");
                    // A row with a null timestamp is shown with the current time.
                    String tsStr = ts != null ? dateFormat.format(ts) : dateFormat.format(new Date());
                    result.add(tsStr + ": " + rs.getString("description"));
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Ошибка чтения транзакций: " + e.getMessage());
            }
            // After an SQL error the rows read so far are returned, which may be an empty list.
            return result;
        } else {
            List<String> all = transactionsConfig.getStringList(playerName);
            int perPage = plugin.getConfig().getInt("transactions-per-page", 10);
            int start = page * perPage;
            int end = Math.min(start + perPage, all.size());
            // A page past the end returns an empty list; the end value computed above is not used
            // in that case.
            if (start >= all.size()) return new ArrayList<>();
            // Returns a subList view of the list read from the configuration.
            return all.subList(start, end);
        }
    }

    public Currency getCurrencyEnum() {
        return Currency.fromString(currency);
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String newCurrency) {
        Currency cur = Currency.fromString(newCurrency);
        // Stores the enum constant's name, so any input that fromString accepts is saved in one
        // fixed form; input it rejects becomes DIAMOND.
        currency = cur != null ? cur.name() : "DIAMOND";
        plugin.getConfig().set("currency", currency);
        plugin.saveConfig();
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String newName) {
        bankName = newName;
        // The new name is written to config and saved at once, so it survives a restart.
        plugin.getConfig().set("bank-name", newName);
        plugin.saveConfig();
    }

    public String getStorageType() {
        return storageType;
    }

    public void saveAll() {
        // Only the exact type "yaml", ignoring case, saves anything; SQL stores have no separate
        // save step.
        if ("yaml".equalsIgnoreCase(storageType)) {
            saveBalances();
            saveTransactions();
        }
    }

    private void saveBalances() {
        try {
            balancesConfig.save(balancesFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Ошибка сохранения balances.yml: " + e.getMessage());
        }
    }

    private void saveTransactions() {
        try {
            transactionsConfig.save(transactionsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Ошибка сохранения transactions.yml: " + e.getMessage());
        }
    }

    public void closeConnection() {
        // After close, isClosed reports true, so the next initSQL call opens a new connection.
        if (sqlConnection != null) {
            try {
                sqlConnection.close();
            } catch (SQLException e) {
                plugin.getLogger().warning("Ошибка закрытия соединения: " + e.getMessage());
            }
        }
    }

    /**
     * Starts the ten-second block on money operations for this player.
     */
    public void onPlayerJoin(Player player) {
        long joinTime = System.currentTimeMillis();
        playerJoinTime.put(player.getUniqueId(), joinTime);
        new BukkitRunnable() {
            @Override
            public void run() {
                // Only this join's time is removed, not that of a later rejoin.
                playerJoinTime.remove(player.getUniqueId(), joinTime);
            }
        }.runTaskLater(plugin, 200);
    }

    private boolean isSQLStorage() {
        // Any value other than these two counts as YAML storage.
        return "mysql".equalsIgnoreCase(storageType) || "sqlite".equalsIgnoreCase(storageType);
    }

    /**
     * Reconnect step called before each SQL operation; it does nothing when the storage is YAML.
     */
    private void initSQL() {
        if ("mysql".equalsIgnoreCase(storageType)) {
            initMySQL();
        } else if ("sqlite".equalsIgnoreCase(storageType)) {
            initSQLite();
        }
    }
}
