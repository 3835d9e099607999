/*
 * Handles the player commands bank, balance, deposit, withdraw, transfer, setcurrency, setbankname
 * and bhelp, and offers tab completion for some of them. Both handlers switch on the registered
 * command name. Money commands parse the amount, check it against limits read from config on each
 * call, truncate it to two decimals and then call BankAPI. Admin actions are gated by the
 * bank.admin permission and go to the plugin or its DataManager. After a successful transfer, the
 * recipient is told if they are online.
 */
package ru.pelveno.bank;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class BankCommands implements CommandExecutor, TabCompleter {
    private final BankGUI gui;
    private final BankAPI api;
    private final BankPluginSystem plugin;

    public BankCommands(BankGUI gui, BankAPI api, BankPluginSystem plugin) {
        this.gui = gui;
        this.api = api;
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Every path returns true, so Bukkit never prints the command's usage text.
        if (!(sender instanceof Player)) { sender.sendMessage("§cТолько для игроков."); return true; }
        Player player = (Player) sender;
        // Read on every command, so a changed prefix shows up without a new instance; the literal
        // is used when the key is absent.
        String prefix = plugin.getConfig().getString("message-prefix", "§6[Банк] §f");

        // The switch is on the command name, not the label the player typed, so an alias or a
        // namespaced label runs the same branch.
        switch (cmd.getName().toLowerCase()) {
            case "bank" -> {
                // Only a first argument of "reload", in any letter case, triggers a reload; any
                // other arguments just open the menu.
                if (args.length > 0 && "reload".equals(args[0].toLowerCase())) {
                    if (!player.hasPermission("bank.admin")) {
                        player.sendMessage(prefix + "§cНет прав.");
                        return true;
                    }
                    plugin.reload();
                    // The reload replaced the API, so the storage type is read from the new one.
                    player.sendMessage(prefix + "§aПлагин перезагружен. Тип хранилища: " + plugin.getBankAPI().getStorageType());
                    return true;
                }
                gui.openMainMenu(player);
            }
            case "balance" -> {
                // The balance is printed as a raw double with the currency string from the API.
                double balance = api.getBalance(player);
                player.sendMessage(prefix + "§6Ваш баланс: " + balance + " " + api.getCurrency());
            }
            case "deposit" -> {
                if (args.length < 1) {
                    player.sendMessage(prefix + "§cИспользование: /deposit <сумма>");
                    return true;
                }
                double depositAmount;
                try {
                    // parseDouble also accepts forms like "1e3" and "Infinity". NaN is rejected
                    // explicitly because every comparison with NaN is false and it would otherwise
                    // pass both bounds; Infinity fails the > max test unless max is itself
                    // infinite.
                    depositAmount = Double.parseDouble(args[0]);
                    double max = plugin.getConfig().getDouble("max-deposit-amount", 10000.0);
                    if (Double.isNaN(depositAmount) || depositAmount <= 0 || depositAmount > max) {
                        player.sendMessage(prefix + "§cСумма должна быть >0 и <= " + max);
                        return true;
                    }
                    // The typed amount is truncated toward zero to two decimals after the range
                    // check, e.g. 12.349 becomes 12.34 and 1.15 stays 1.15. An input such as 0.001
                    // passes the check but becomes 0.0 here and is still passed to deposit.
                    depositAmount = BigDecimal.valueOf(depositAmount).setScale(2, RoundingMode.FLOOR).doubleValue();
                } catch (NumberFormatException e) {
                    player.sendMessage(prefix + "§cНеверная сумма.");
                    return true;
                }
                // The failure text points to the inventory, but the result is simply what
                // DataManager.addBalance reports.
                if (api.deposit(player, depositAmount)) {
                    player.sendMessage(prefix + "§aПополнено: +" + depositAmount);
                } else {
                    player.sendMessage(prefix + "§cОшибка пополнения. Проверьте инвентарь.");
                }
            }
            case "withdraw" -> {
                if (args.length < 1) {
                    player.sendMessage(prefix + "§cИспользование: /withdraw <сумма>");
                    return true;
                }
                double withdrawAmount;
                try {
                    withdrawAmount = Double.parseDouble(args[0]);
                    double max = plugin.getConfig().getDouble("max-withdraw-amount", 10000.0);
                    if (Double.isNaN(withdrawAmount) || withdrawAmount <= 0 || withdrawAmount > max) {
                        player.sendMessage(prefix + "§cСумма должна быть >0 и <= " + max);
                        return true;
                    }
                    // Same two-decimal truncation as deposit, e.g. 5.999 becomes 5.99.
                    withdrawAmount = BigDecimal.valueOf(withdrawAmount).setScale(2, RoundingMode.FLOOR).doubleValue();
                } catch (NumberFormatException e) {
                    player.sendMessage(prefix + "§cНеверная сумма.");
                    return true;
                }
                // This pre-check gives the player the available amount in the reply; withdraw can
                // still return false for its own reasons.
                double current = api.getBalance(player);
                if (withdrawAmount > current) {
                    player.sendMessage(prefix + "§cНедостаточно средств. Доступно: " + current);
                    return true;
                }
                if (api.withdraw(player, withdrawAmount)) {
                    player.sendMessage(prefix + "§aСнято: -" + withdrawAmount);
                } else {
                    player.sendMessage(prefix + "§cОшибка снятия. Проверьте инвентарь.");
                }
            }
            case "transfer" -> {
                if (args.length < 2) {
                    player.sendMessage(prefix + "§cИспользование: /transfer <игрок> <сумма>");
                    return true;
                }
                // The target name is passed as typed; nothing here checks that such a player
                // exists, which is left to the transfer call.
                String targetName = args[0];
                double transferAmount;
                try {
                    transferAmount = Double.parseDouble(args[1]);
                    // Unlike deposit and withdraw, the lower bound is the configured minimum. With
                    // the default 0.01, an input of 0.015 passes and is then truncated to 0.01.
                    double min = plugin.getConfig().getDouble("min-transfer-amount", 0.01);
                    double max = plugin.getConfig().getDouble("max-transfer-amount", 10000.0);
                    if (Double.isNaN(transferAmount) || transferAmount < min || transferAmount > max) {
                        player.sendMessage(prefix + "§cСумма должна быть >= " + min + " и <= " + max);
                        return true;
                    }
                    transferAmount = BigDecimal.valueOf(transferAmount).setScale(2, RoundingMode.FLOOR).doubleValue();
                } catch (NumberFormatException e) {
                    player.sendMessage(prefix + "§cНеверная сумма.");
                    return true;
                }
                if (api.transfer(player, targetName, transferAmount)) {
                    player.sendMessage(prefix + "§aПеревод успешен: " + transferAmount + " " + targetName);
                    // Bukkit.getPlayer looks only at online players, so an offline recipient gets
                    // no message while the sender is still told the transfer succeeded.
                    Player target = Bukkit.getPlayer(targetName);
                    if (target != null && target.isOnline()) {
                        target.sendMessage(prefix + "§aПолучено от " + player.getName() + ": " + transferAmount);
                    }
                } else {
                    player.sendMessage(prefix + "§cНедостаточно средств или ошибка перевода.");
                }
            }
            case "setcurrency" -> {
                if (!player.hasPermission("bank.admin")) {
                    player.sendMessage(prefix + "§cНет прав.");
                    return true;
                }
                // The allowed names here and the mapping below must stay in step; because other
                // inputs are rejected first, the default branch is reached only for "diamond".
                if (args.length < 1 || !List.of("diamond", "emerald", "gold", "diamond_ore").contains(args[0].toLowerCase())) {
                    player.sendMessage(prefix + "§cВарианты: diamond, emerald, gold, diamond_ore");
                    return true;
                }
                String curStr = switch (args[0].toLowerCase()) {
                    case "emerald" -> "EMERALD";
                    case "gold" -> "GOLD";
                    case "diamond_ore" -> "DIAMOND_ORE";
                    default -> "DIAMOND";
                };
                // DataManager receives the upper-case name, e.g. "diamond_ore" becomes
                // "DIAMOND_ORE".
                plugin.getDataManager().setCurrency(curStr);
                player.sendMessage(prefix + "§aВалюта установлена: " + curStr);
            }
            case "setbankname" -> {
                if (!player.hasPermission("bank.admin")) {
                    player.sendMessage(prefix + "§cНет прав.");
                    return true;
                }
                if (args.length < 1) {
                    player.sendMessage(prefix + "§cИспользование: /setbankname <имя>");
                    return true;
                }
                // All arguments are joined with single spaces, e.g. "/setbankname Central Bank"
                // stores "Central Bank".
                String newName = String.join(" ", args);
                plugin.getDataManager().setBankName(newName);
                gui.reloadConfig(); // Перезагружаем конфиг в BankGUI
                player.sendMessage(prefix + "§aНазвание банка изменено: " + newName);
            }
            case "bhelp" -> {
                player.sendMessage(prefix + "§eКоманды: /bank, /balance, /deposit <сумма>, /withdraw <сумма>, /transfer <игрок> <сумма>, /bhelp");
                // The admin command list is shown only to holders of bank.admin, the same check
                // those commands enforce.
                if (player.hasPermission("bank.admin")) {
                    player.sendMessage(prefix + "§eАдмин: /setcurrency <валюта>, /setbankname <имя>, /bank reload");
                }
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning an empty list rather than null means Bukkit offers no suggestions, instead of
        // falling back to its default player-name list.
        List<String> completions = new ArrayList<>();
        switch (command.getName().toLowerCase()) {
            case "bank" -> {
                // The reload suggestion is hidden from non-admins, matching the permission check
                // in onCommand.
                if (args.length == 1 && sender.hasPermission("bank.admin")) {
                    completions.add("reload");
                }
            }
            case "transfer" -> {
                if (args.length == 1) {
                    // Names are suggested only for the first argument; the amount position gets
                    // nothing.
                    completions.addAll(Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .collect(Collectors.toList()));
                }
            }
            case "setcurrency" -> {
                if (args.length == 1 && sender.hasPermission("bank.admin")) {
                    // Uses the same lower-case names that onCommand accepts for setcurrency.
                    completions.addAll(Arrays.asList("diamond", "emerald", "gold", "diamond_ore"));
                }
            }
        }
        return completions;
    }
}
