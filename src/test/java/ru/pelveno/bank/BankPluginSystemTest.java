/*
 * Drives the bank plugin end to end through a console: each test joins players, feeds commands,
 * menu clicks and chat lines, advances server ticks, and then checks the printed text and the
 * values the plugin's BankAPI reports. JUnit builds a fresh Console over a new temporary folder
 * before each test and sends "stop" after it. Restart tests call start() again by hand to see what
 * the saved files bring back. The helpers share one output buffer, which run and tick clear first,
 * so each call returns only what it printed. configure puts settings into the live config, saves
 * them and reloads the plugin so they take effect.
 */
package ru.pelveno.bank;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.Console;

/**
 * Each job of the plugin as players use it on the stand-in server's console. The MySQL cases use
 * the MariaDB that .ci/run starts (database bank_test, user bank, password bank on localhost).
 */
class BankPluginSystemTest {
    /**
     * JUnit gives each test a new empty folder, so no config, balance or database file carries
     * over between tests; the plugin's files land under plugins/BankPluginSystem inside it, as
     * dataFile shows.
     */
    @TempDir
    File dir;
    /**
     * Collects everything the console prints; the PrintStream built in start writes UTF-8 and
     * flushes on each line, and run and tick decode with the same charset, so the Cyrillic
     * messages compare correctly.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Console console;

    @BeforeEach
    void start() throws Exception {
        // Also called by hand after "stop": the new Console runs over the same folder, so it finds
        // the config and data the previous one saved, while the output buffer object stays the
        // same.
        console = new Console(dir, new PrintStream(output, true, UTF_8));
    }

    @AfterEach
    void stop() {
        // Sent even when the test has already stopped the server itself.
        console.handle("stop");
    }

    /** Runs console lines, "tick" letting one tick pass, and returns what they printed. */
    private String run(String... lines) {
        // Cleared first so the returned text holds only what these lines printed.
        output.reset();
        for (String line : lines) {
            // The word "tick" is checked before handing the line to the console, so it can never
            // be sent as a console line; dialogue tests put it after a chat answer so that
            // anything scheduled for the next tick runs before the assertions.
            if (line.equals("tick")) console.getServer().tick(1);
            else console.handle(line);
        }
        return output.toString(UTF_8);
    }

    /**
     * Same clearing as run, but advances many ticks at once for the timed notice and the join
     * protection.
     */
    private String tick(int ticks) {
        output.reset();
        console.getServer().tick(ticks);
        return output.toString(UTF_8);
    }

    /** Players join and wait out the join protection. */
    private void ready(String... names) {
        for (String name : names) run("join " + name);
        // 200 ticks is the join protection length that
        // joinProtectionRefusesDepositAndWithdrawFor200Ticks checks; without this wait, deposits
        // and withdrawals answer with an error.
        tick(200);
    }

    /**
     * Takes keys and values in turn: configure("a", 1, "b", 2) sets a to 1 and b to 2. An odd
     * count fails on the last key with ArrayIndexOutOfBoundsException, and a key that is not a
     * String fails with ClassCastException.
     */
    private void configure(Object... settings) {
        FileConfiguration config = BankPluginSystem.getInstance().getConfig();
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        // Saved before the reload, so the settings are in config.yml as well as in effect.
        BankPluginSystem.getInstance().saveConfig();
        BankPluginSystem.getInstance().reload();
    }

    private BankAPI api() {
        // Fetched anew on each call and never cached, because a reload can replace the API object:
        // reloadSwitchesStorageAndHandlesEachEventOnce expects the old one to refuse deposits.
        return BankPluginSystem.getInstance().getBankAPI();
    }

    private Path dataFile(String name) {
        return dir.toPath().resolve("plugins/BankPluginSystem/" + name);
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // occurrences, including one at the very end: count("a,b,", ",") splits into "a", "b" and
        // "" and gives 2. Pattern.quote makes "+" or "(" match literally.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static String money(double amount) {
        // Uses the default locale, so money(10000) gives "10000.00" under an English locale; the
        // menu text it is compared with must be formatted the same way.
        return String.format("%.2f", amount);
    }

    @Test
    void startWritesDefaultConfigOnlyWhenAbsentAndStopKeepsData() throws Exception {
        // A command missing from plugin.yml makes getPluginCommand return null, and the test then
        // fails with a NullPointerException rather than with this assertion's message.
        for (String command : List.of("bank", "balance", "transfer", "deposit", "withdraw", "setcurrency", "setbankname", "bhelp")) {
            assertNotNull(console.getServer().getPluginCommand(command).getExecutor(), command);
        }
        // The first start has already written config.yml; after this edit the restart must still
        // show "Свой", which proves that the default file is written only when none exists.
        Files.writeString(dataFile("config.yml"), Files.readString(dataFile("config.yml")).replace("bank-name: \"Банк\"", "bank-name: Свой"));
        ready("P");
        run("give P DIAMOND 2", "P /deposit 2");
        assertTrue(run("stop").contains("BankPluginSystem выключен."));
        // A second Console over the same folder; the name and the 2 deposited diamonds must come
        // back from disk.
        start();
        assertEquals("Свой", api().getBankName());
        assertEquals(2.0, api().getBalance("P"));
    }

    @Test
    void balanceAnswers() {
        // No ready() here: asking for the balance works straight after joining, and a new player
        // starts at 0.0.
        assertTrue(run("join P", "P /balance").contains("[P] [Банк] Ваш баланс: 0.0 DIAMOND"));
    }

    @Test
    void depositTakesItemsAndRecordsTransaction() {
        ready("P");
        // 20 diamonds given and 5 deposited leave one stack of 15 in slot 0.
        String said = run("give P DIAMOND 20", "P /deposit 5", "P inv");
        assertTrue(said.contains("[P] [Банк] Пополнено: +5.0"));
        assertTrue(said.contains("0: DIAMOND x15"));
        assertEquals(5.0, api().getBalance("P"));
        // getTransactions puts the newest entry first, as apiAnswersFromLiveData also relies on;
        // endsWith skips whatever precedes the text of the entry.
        assertTrue(api().getTransactions("P", 0).get(0).endsWith("Пополнение: +5"));
        assertTrue(run("P /deposit 1.15").contains("Пополнено: +1.15"));
    }

    @Test
    void depositCreditsWhatWasTakenAndRefusesBadAmounts() {
        ready("P");
        // Trace: of 5 asked, only 3 diamonds exist, so 3 are taken and 2 are reported missing.
        // Deposit 1 then finds none, 20000 exceeds the 10000 maximum, abc is not a number, and the
        // bare command prints usage. Only the first credits anything, so the balance ends at 3.
        String said = run("give P DIAMOND 3", "P /deposit 5", "P /deposit 1", "P /deposit 20000", "P /deposit abc", "P /deposit");
        assertTrue(said.contains("Пополнено на счёт: +3 DIAMOND (не хватило 2 из 5)"));
        assertTrue(said.contains("Недостаточно предметов в инвентаре для 1 DIAMOND!"));
        assertTrue(said.contains("Сумма должна быть >0 и <= 10000.0"));
        assertTrue(said.contains("Неверная сумма."));
        assertTrue(said.contains("Использование: /deposit <сумма>"));
        assertEquals(3.0, api().getBalance("P"));
    }

    @Test
    void withdrawHandsItemsOver() {
        ready("P");
        // 10 deposited and 4 withdrawn leave 4 diamonds in slot 0 and a balance of 6; the later
        // withdrawal of 1.15 shows that fractions are accepted.
        String said = run("give P DIAMOND 10", "P /deposit 10", "P /withdraw 4", "P inv");
        assertTrue(said.contains("0: DIAMOND x4"));
        assertEquals(6.0, api().getBalance("P"));
        assertTrue(run("P /withdraw 1.15").contains("Снято: -1.15"));
    }

    @Test
    void withdrawDropsWhatDoesNotFitAndRefusesMoreThanBalance() {
        ready("P");
        // 2240 stone fill 35 stacks of 64, and the 60 diamonds sit in one more stack. Withdrawing
        // 10 tops that stack up with 4 and drops the other 6 into the world.
        run("give P DIAMOND 10", "P /deposit 10", "give P STONE 2240", "give P DIAMOND 60");
        // After the first withdrawal the balance is 0, so the request for 7 is refused and reports
        // 0.0 available.
        String said = run("P /withdraw 10", "P /withdraw 7");
        assertTrue(said.contains("[world] dropped DIAMOND x6"));
        assertTrue(said.contains("Недостаточно средств. Доступно: 0.0"));
        assertEquals(0.0, api().getBalance("P"));
    }

    @Test
    void transferMovesWholeUnitsAndTellsBothSides() {
        ready("A", "B");
        // 2.7 moves only 2 whole diamonds, so A keeps 5 - 2 = 3, and both players get a message.
        String said = run("give A DIAMOND 5", "A /deposit 5", "A /transfer B 2.7");
        assertTrue(said.contains("[A] Переведено B: -2 DIAMOND"));
        assertTrue(said.contains("[B] Получено от A: +2 DIAMOND"));
        assertEquals(3.0, api().getBalance("A"));
        assertEquals(2.0, api().getBalance("B"));
        assertTrue(api().getTransactions("A", 0).get(0).endsWith("Перевод B: -2"));
        assertTrue(api().getTransactions("B", 0).get(0).endsWith("Перевод от A: +2"));
        assertTrue(run("A /transfer B 1.15").contains("Перевод успешен: 1.15 B"));
    }

    @Test
    void transferRefusalsAndOfflineRecipient() {
        ready("A");
        // Trace: "a" is refused as A's own name in another case, and 6 exceeds the balance of 5.
        // 0.001 is below 0.01 and 20000 is above 10000, so the range message appears twice. Nobody
        // is not online yet still receives 1, which leaves A with 4.
        String said = run("give A DIAMOND 5", "A /deposit 5", "A /transfer a 1", "A /transfer B 6",
                "A /transfer B 0.001", "A /transfer B 20000", "A /transfer Nobody 1");
        assertTrue(said.contains("Нельзя переводить средства самому себе."));
        assertTrue(said.contains("Недостаточно средств на счёте или сумма ниже минимума."));
        assertEquals(2, count(said, "Сумма должна быть >= 0.01 и <= 10000.0"));
        assertEquals(1.0, api().getBalance("Nobody"));
        assertEquals(4.0, api().getBalance("A"));
    }

    @Test
    void bankMenuShowsItemsWithPlaceholders() {
        ready("P");
        // The &a code is turned into a colour code by the plugin and then stripped from the
        // printed line, so the menu shows plain "Пополнить".
        configure("gui-items.deposit.name", "&aПополнить");
        String said = run("give P DIAMOND 5", "P /deposit 5", "P /bank");
        assertTrue(said.contains("[P] opened \"Банк\" (27 slots)"));
        assertTrue(said.contains("10: CHEST x1 \"Пополнить\" Максимум: " + money(10000) + " DIAMOND"));
        assertTrue(said.contains("13: DIAMOND x1 \"Баланс\" Банк: " + money(5) + " DIAMOND"));
        // No ARROW appears in the main menu; arrows are the history pages' buttons.
        assertFalse(said.contains("ARROW"));
    }

    @Test
    void menuClicksPromptOpenHistoryCloseAndAreCancelled() {
        ready("P");
        // The "\n" between the two messages checks the order: the menu closes before the prompt is
        // sent.
        assertTrue(run("P /bank", "P click 10").contains("closed \"Банк\"\n[P] [Банк] Введите сумму для пополнения:"));
        assertTrue(run("P /bank", "P click 12").contains("Введите сумму для снятия:"));
        assertTrue(run("P /bank", "P click 14").contains("Введите ник игрока для перевода:"));
        assertTrue(run("P /bank", "P click 16").contains("opened \"История транзакций (страница 1)\" (54 slots)"));
        // Clicks on slots 26, 13 and 40 each close the menu once, three closings in all; 40 lies
        // beyond the 27-slot menu.
        assertEquals(3, count(run("P /bank", "P click 26", "P /bank", "P click 13", "P /bank", "P click 40"), "closed \"Банк\""));
        run("P /bank");
        // Built by hand so that isCancelled can be read afterwards; slot 5 holds no button checked
        // above, yet the click is still cancelled.
        InventoryClickEvent click = new InventoryClickEvent(console.getServer().getPlayer("P").getOpenInventory(),
                console.getServer().getPlayer("P"), 5, ClickType.LEFT);
        console.getServer().getPluginManager().callEvent(click);
        assertTrue(click.isCancelled());
    }

    @Test
    void menuItemCommandsRunAsPlayerOrConsole() {
        ready("P");
        // setbankname needs admin rights, as adminCommandsNeedBankAdminAndKnownCurrencies shows,
        // so P is made op first.
        run("op P");
        // A left click on the balance icon runs "setbankname P DIAMOND" as the player once
        // %player% and %currency% are filled in. A right click on close runs "setbankname P" as
        // the console, which the command refuses, and the menu still closes.
        configure("gui-items.balance.left-click-command", "setbankname %player% %currency%",
                "gui-items.close.right-click-command", "setbankname %player%", "gui-items.close.command-executor", "console");
        assertTrue(run("P /bank", "P click 13").contains("[P] [Банк] Название банка изменено: P DIAMOND"));
        String said = run("P /bank", "P click 26 right");
        assertTrue(said.contains("[CONSOLE] Только для игроков."));
        assertTrue(said.contains("closed"));
    }

    @Test
    void transferDialogueAsksAgainAndStaysPrivate() {
        ready("A", "B");
        // Trace: Nobody is not online and is refused here, unlike with /transfer. B is accepted,
        // abc is not a number, NaN fails the range check, and 2 goes through. The answers A types
        // never reach chat as "<A>", while B's ordinary chat line still does.
        String said = run("give A DIAMOND 5", "A /deposit 5", "A /bank", "A click 14",
                "A Nobody", "A B", "A abc", "A NaN", "A 2", "tick", "B hello");
        assertTrue(said.contains("Игрок 'Nobody' не найден. Введите ник заново:"));
        assertTrue(said.contains("Игрок 'B' выбран. Введите сумму для перевода:"));
        assertTrue(said.contains("Неверная сумма. Введите число заново:"));
        assertTrue(said.contains("Сумма должна быть >= 0.01 и <= 10000.0. Введите заново:"));
        assertTrue(said.contains("[A] [Банк] Перевод успешен: 2.0 B"));
        assertFalse(said.contains("<A>"));
        assertTrue(said.contains("<B> hello"));
        assertEquals(2.0, api().getBalance("B"));
    }

    @Test
    void depositAndWithdrawDialoguesRefuseNaN() {
        ready("P");
        // NaN is refused in both dialogues. 3 is deposited, and the withdraw prompt then names 3.0
        // as the available balance. Withdrawing 1 leaves 2.
        String said = run("give P DIAMOND 5", "P /bank", "P click 10", "P NaN", "P 3", "tick",
                "P /bank", "P click 12", "P NaN", "P 1", "tick");
        assertTrue(said.contains("Сумма должна быть >0 и <= 10000.0. Введите заново:"));
        assertTrue(said.contains("Сумма должна быть >0, <= 10000.0 и <= доступного баланса (3.0). Введите заново:"));
        assertTrue(said.contains("[P] [Банк] Снято: -1.0"));
        assertEquals(2.0, api().getBalance("P"));
    }

    @Test
    void historyPagesNewestFirstAndStopsAtBothEnds() {
        ready("P");
        // With 2 entries per page, the three deposits of 1, 2 and 3 (6 diamonds in all) fill page
        // 1 with +3 and +2 and put +1 alone on page 2.
        configure("transactions-per-page", 2);
        run("give P DIAMOND 6", "P /deposit 1", "P /deposit 2", "P /deposit 3");
        String said = run("P /bank", "P click 16");
        assertTrue(said.contains("opened \"История транзакций (страница 1)\" (54 slots)"));
        // [^"]* allows any prefix inside the quoted item name. Slot 53 holds the next-page arrow,
        // and page 1 has no arrow in 45, so the click there opens nothing.
        assertTrue(Pattern.compile("\n  0: PAPER x1 \"[^\"]*Пополнение: \\+3\"\n  1: PAPER x1 \"[^\"]*Пополнение: \\+2\"\n  53: ARROW").matcher(said).find());
        assertFalse(run("P click 45").contains("opened"));
        said = run("P click 53");
        assertTrue(said.contains("(страница 2)"));
        assertTrue(said.contains("Пополнение: +1\"\n  45: ARROW"));
        // Page 2 is the last page, so its slot 53 opens nothing, while 45 goes back to page 1.
        assertFalse(run("P click 53").contains("opened"));
        assertTrue(run("P click 45").contains("(страница 1)"));
    }

    @Test
    void setCurrencySavesAndDepositsUseTheNewItem() throws Exception {
        ready("P");
        run("op P");
        // The lower-case argument is stored as GOLD in config.yml. Deposits then take GOLD_INGOT:
        // all 4 ingots go and no ingot line remains in the inventory, and the menu's balance icon
        // becomes an ingot.
        assertTrue(run("P /setcurrency gold").contains("Валюта установлена: GOLD"));
        assertTrue(Files.readString(dataFile("config.yml")).contains("currency: GOLD"));
        String said = run("give P GOLD_INGOT 4", "give P DIAMOND 4", "P /deposit 4", "P inv");
        assertTrue(said.contains("Пополнено на счёт: +4 GOLD"));
        assertFalse(said.contains("GOLD_INGOT x"));
        assertTrue(run("P /bank").contains("13: GOLD_INGOT"));
    }

    @Test
    void adminCommandsNeedBankAdminAndKnownCurrencies() {
        ready("P");
        // Without op, each of the three admin commands prints the refusal once.
        assertEquals(3, count(run("P /setcurrency emerald", "P /setbankname X", "P /bank reload"), "Нет прав."));
        run("op P");
        // An unknown currency lists the choices and leaves DIAMOND in place.
        assertTrue(run("P /setcurrency iron").contains("Варианты: diamond, emerald, gold, diamond_ore"));
        assertEquals("DIAMOND", api().getCurrency());
    }

    @Test
    void setBankNameJoinsWordsAndRetitlesTheMenu() throws Exception {
        ready("P");
        run("op P");
        // The server's command splitting already collapses the three spaces, and the plugin
        // rejoins the words with one space for both the menu title and config.yml.
        assertTrue(run("P /setbankname Золотой   банк", "P /bank").contains("opened \"Золотой банк\""));
        assertTrue(Files.readString(dataFile("config.yml")).contains("bank-name: Золотой банк"));
    }

    @Test
    void reloadSwitchesStorageAndHandlesEachEventOnce() throws Exception {
        ready("P");
        // 4 of the 5 diamonds go into YAML storage, and 1 stays in the inventory for the deposit
        // after the reload.
        run("op P", "give P DIAMOND 5", "P /deposit 4");
        BankAPI old = api();
        // Edited in the file rather than through configure, so the /bank reload command itself
        // must pick up the change.
        Files.writeString(dataFile("config.yml"), Files.readString(dataFile("config.yml")).replace("storage-type: yaml", "storage-type: sqlite"));
        assertTrue(run("P /bank reload").contains("Плагин перезагружен. Тип хранилища: sqlite"));
        assertFalse(old.deposit("P", 1));
        String said = run("P /bank", "P click 10", "P 1", "tick");
        // The SQLite store starts empty, so the menu shows 0 and the YAML balance of 4 is not
        // carried over.
        assertTrue(said.contains("Банк: " + money(0)));
        // One prompt and one credit after the reload show that the menu and chat listeners are not
        // registered twice.
        assertEquals(1, count(said, "Введите сумму для пополнения:"));
        assertEquals(1, count(said, "Пополнено: +1.0"));
        assertEquals(1.0, api().getBalance("P"));
        assertTrue(Files.exists(dataFile("bank.db")));
    }

    @Test
    void helpShowsTheAdminLineToAdminsOnly() {
        ready("P");
        assertFalse(run("P /bhelp").contains("Админ:"));
        run("op P");
        String said = run("P /bhelp");
        assertTrue(said.contains("Команды: /bank, /balance"));
        assertTrue(said.contains("Админ: /setcurrency <валюта>"));
    }

    @Test
    void tabCompletesReloadPlayersAndCurrencies() {
        ready("A", "B");
        // Without op, completing /bank offers nothing, so the line is just the prefix once strip
        // removes the line break.
        assertEquals("[A] tab:", run("A tab /bank ").strip());
        // Online players are offered in the order they joined.
        assertTrue(run("A tab /transfer ").contains("[A] tab: A, B"));
        run("op A");
        assertTrue(run("A tab /bank ").contains("[A] tab: reload"));
        assertTrue(run("A tab /setcurrency ").contains("[A] tab: diamond, emerald, gold, diamond_ore"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite", "mysql"})
    void storageKeepsDataAcrossRestartAndTrimsHistory(String type) throws Exception {
        // The mysql settings matter only for the mysql case; the prefix from nanoTime gives each
        // run its own tables in the shared bank_test database, so the four deposits start from
        // nothing.
        configure("storage-type", type, "max-transactions", 2, "mysql.database", "bank_test", "mysql.username", "bank",
                "mysql.password", "bank", "mysql.table-prefix", "t" + System.nanoTime() + "_");
        assertEquals(type, api().getStorageType());
        ready("P");
        // Four deposits of 1 each, then a stop; after the restart the balance is 4 and the history
        // is trimmed to the limit of 2.
        run("give P DIAMOND 4", "P /deposit 1", "P /deposit 1", "P /deposit 1", "P /deposit 1", "stop");
        start();
        assertEquals(4.0, api().getBalance("P"));
        // SQL trims before inserting, so it keeps one more row than YAML.
        assertEquals(type.equals("yaml") ? 2 : 3, api().getTransactions("P", 0).size());
    }

    @Test
    void mysqlConnectionDroppedByTheServerLosesNoBalanceOrItems() throws Exception {
        configure("storage-type", "mysql", "mysql.database", "bank_test", "mysql.username", "bank",
                "mysql.password", "bank", "mysql.table-prefix", "t" + System.nanoTime() + "_");
        ready("P");
        run("give P DIAMOND 20", "P /deposit 5");
        // Connects as the same user and kills every other connection of that user, that is, the
        // plugin's, so its next query meets a dropped connection.
        try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/bank_test?useSSL=false&allowPublicKeyRetrieval=true", "bank", "bank");
             Statement statement = db.createStatement()) {
            List<Long> others = new ArrayList<>();
            ResultSet ids = statement.executeQuery("SELECT ID FROM information_schema.PROCESSLIST WHERE USER = 'bank' AND ID <> CONNECTION_ID()");
            while (ids.next()) others.add(ids.getLong(1));
            for (long id : others) statement.execute("KILL " + id);
        }
        // The deposit made after the drop fails and takes no diamonds, so 20 - 5 = 15 stay in slot
        // 0.
        String said = run("P /deposit 3", "P inv");
        assertTrue(said.contains("Ошибка пополнения. Проверьте инвентарь."));
        assertTrue(said.contains("0: DIAMOND x15"));
        // A retry succeeds, which gives 5 + 3 = 8 in the bank.
        run("P /deposit 3");
        assertEquals(8.0, api().getBalance("P"));
    }

    @Test
    void failedMysqlConnectionFallsBackToYaml() {
        // Nothing answers on port 1, so the plugin ends up on YAML storage and writes
        // balances.yml.
        configure("storage-type", "mysql", "mysql.port", 1);
        assertEquals("yaml", api().getStorageType());
        ready("P");
        run("give P DIAMOND 1", "P /deposit 1");
        assertTrue(Files.exists(dataFile("balances.yml")));
        assertEquals(1.0, api().getBalance("P"));
    }

    @Test
    void updateNoticeEvery2400TicksUntilReloadOrStop() {
        // Joined without waiting: the notice comes at tick 2400 and not at 2399, then once per
        // 2400 ticks. A reload does not double it, and after stop it never comes again.
        run("join P");
        assertFalse(tick(2399).contains("Обновления BPS"));
        assertTrue(tick(1).contains("[P] [Обновления BPS] Следите за обновлениями"));
        assertEquals(1, count(tick(2400), "Обновления BPS"));
        BankPluginSystem.getInstance().reload();
        assertEquals(1, count(tick(2400), "Обновления BPS"));
        run("stop");
        assertEquals(0, count(tick(4800), "Обновления BPS"));
    }

    @Test
    void joinProtectionRefusesDepositAndWithdrawFor200Ticks() {
        run("join P", "give P DIAMOND 5");
        // Set through the API, since a withdrawal within the protection would otherwise find
        // nothing to take.
        api().setBalance("P", 3);
        String said = run("P /deposit 1", "P /withdraw 1");
        assertTrue(said.contains("Ошибка пополнения. Проверьте инвентарь."));
        assertTrue(said.contains("Ошибка снятия. Проверьте инвентарь."));
        // After 200 ticks both a deposit and a withdrawal of 1 go through.
        tick(200);
        said = run("P /deposit 1", "P /withdraw 1");
        assertTrue(said.contains("Пополнено: +1.0"));
        assertTrue(said.contains("Снято: -1.0"));
    }

    @Test
    void apiAnswersFromLiveData() {
        ready("A");
        // The bank name is set through the command so that the API must report what the command
        // saved.
        run("give A DIAMOND 3", "op A", "A /setbankname Мой банк");
        BankAPI api = BankPluginSystem.getInstance().getBankAPI();
        // B is not online, yet the API still gives B an account of 5.
        api.setBalance("B", 5);
        assertTrue(api.deposit("A", 2));
        assertTrue(api.withdraw("A", 1));
        // Trace: A deposits 2 of its 3 diamonds and withdraws 1, leaving 1 in the bank. B sends 2,
        // so B has 5 - 2 = 3 and A has 1 + 2 = 3, and the transfer is A's newest entry.
        assertTrue(api.transfer("B", "A", 2));
        assertEquals(3.0, api.getBalance("B"));
        assertEquals(3.0, api.getBalance("A"));
        assertTrue(api.getTransactions("A", 0).get(0).endsWith("Перевод от B: +2"));
        assertEquals("DIAMOND", api.getCurrency());
        assertEquals(Currency.DIAMOND, api.getCurrencyEnum());
        assertEquals("Мой банк", api.getBankName());
        assertEquals("yaml", api.getStorageType());
    }
}
