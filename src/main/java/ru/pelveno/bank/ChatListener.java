/*
 * Turns chat messages into bank operations for players who have an input state set through
 * setInputState, and cancels those messages so they never reach public chat. The current state
 * decides how a message is read. A transfer first takes a target name, keeps it in pendingTargets
 * and moves to the amount state, while deposit and withdraw take an amount directly. Amounts are
 * parsed, checked against config limits, floored to hundredths and passed to BankAPI on the server
 * thread through the scheduler, after which clearInputState ends the dialogue. Join events are
 * forwarded to the DataManager.
 */
package ru.pelveno.bank;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Слушатель чата для обработки пользовательского ввода.
 */
public class ChatListener implements Listener {

    private final BankPluginSystem plugin;
    private final BankAPI api;

    /**
     * Keyed by player UUID. A player with no entry chats normally, because the handler returns at
     * once. Both maps are concurrent: the menu writes them on the server thread, chat on its own.
     */
    private final Map<UUID, InputState> inputStates = new ConcurrentHashMap<>();
    /**
     * Holds the chosen target's name between the two transfer steps. It is written only once an
     * online player is found and is removed by clearInputState.
     */
    private final Map<UUID, String> pendingTargets = new ConcurrentHashMap<>();

    public ChatListener(BankPluginSystem plugin, BankAPI api){
        this.plugin = plugin;
        this.api = api;
    }

    /**
     * Replaces any earlier state but leaves pendingTargets untouched, so a restarted transfer
     * overwrites the old target only when a new name is accepted.
     */
    public void setInputState(Player player, InputState state){
        inputStates.put(player.getUniqueId(), state);
    }

    /**
     * Drops both entries, so the player's next message goes to public chat again.
     */
    public void clearInputState(Player player){
        inputStates.remove(player.getUniqueId());
        pendingTargets.remove(player.getUniqueId());
    }

    /**
     * Arms the join protection of the plugin's current DataManager.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event){
        plugin.getDataManager().onPlayerJoin(event.getPlayer());
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event){
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        InputState state = inputStates.get(uuid);
        if (state == null) return;

        // The message is cancelled before any validation, so rejected input such as a wrong name
        // is not broadcast either.
        event.setCancelled(true);
        // Trimming lets input such as " 5 " parse and " Steve " match a name.
        String message = event.getMessage().trim();
        String prefix = plugin.getConfig().getString("message-prefix", "§6[Банк] §f");

        switch (state){
            case WAITING_TRANSFER_PLAYER:
                Player target = Bukkit.getPlayer(message);
                // A missing player leaves the state unchanged, so the next message is tried as a
                // name again.
                if (target == null){
                    player.sendMessage(prefix + "§cИгрок '" + message + "' не найден. Введите ник заново:");
                    return;
                }
                // Stores target.getName(), the server's spelling of the name, rather than the text
                // the player typed.
                pendingTargets.put(uuid, target.getName());
                inputStates.put(uuid, InputState.WAITING_TRANSFER_AMOUNT);
                player.sendMessage(prefix + "§aИгрок '" + target.getName() + "' выбран. Введите сумму для перевода:");
                break;

            case WAITING_TRANSFER_AMOUNT:
                try {
                    // parseDouble also accepts forms such as "1e3" (1000.0) and "Infinity".
                    // Infinity then fails the max check.
                    double transferAmount = Double.parseDouble(message);
                    // The limits come from config, with defaults of 0.01 and 10000.0. The range
                    // check sees the unrounded value, so with min 0.01 an input of 0.019 passes
                    // and is then floored to 0.01.
                    double min = plugin.getConfig().getDouble("min-transfer-amount", 0.01);
                    double max = plugin.getConfig().getDouble("max-transfer-amount", 10000.0);

                    if (Double.isNaN(transferAmount) || transferAmount < min || transferAmount > max){
                        player.sendMessage(prefix + "§cСумма должна быть >= " + min + " и <= " + max + ". Введите заново:");
                        return;
                    }

                    // Rounds the typed amount down to whole hundredths after the range check, e.g.
                    // 12.349 gives 12.34 and 1.15 stays 1.15.
                    double amount = BigDecimal.valueOf(transferAmount).setScale(2, RoundingMode.FLOOR).doubleValue();

                    // Read before scheduling so that the task keeps the name after clearInputState
                    // removes the entry, which happens right after runTask returns.
                    String targetName = pendingTargets.get(uuid);
                    // Chat arrives off the server thread; balances change on the server thread.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Any false result, whether from low funds or another failure, gets the
                        // same message.
                        if (api.transfer(player, targetName, amount)){
                            player.sendMessage(prefix + "§aПеревод успешен: " + amount + " " + targetName);
                            // The recipient is told only if a player with that name is online when
                            // the task runs.
                            Player targetPlayer = Bukkit.getPlayer(targetName);
                            if (targetPlayer != null && targetPlayer.isOnline()){
                                targetPlayer.sendMessage(prefix + "§aПолучено от " + player.getName() + ": " + amount);
                            }
                        } else {
                            player.sendMessage(prefix + "§cНедостаточно средств или ошибка перевода.");
                        }
                    });
                } catch (NumberFormatException e){
                    player.sendMessage(prefix + "§cНеверная сумма. Введите число заново:");
                    return;
                }
                // Reached once an attempt is handed to the server thread, whatever its outcome.
                // Invalid input returns earlier, so the state stays and the player is asked again.
                clearInputState(player);
                break;

            case WAITING_DEPOSIT_AMOUNT:
                try {
                    double depositAmount = Double.parseDouble(message);
                    // The only bounds are > 0 and max-deposit-amount, with a default of 10000.0.
                    double max = plugin.getConfig().getDouble("max-deposit-amount", 10000.0);

                    // Zero and negative amounts are refused. NaN fails every comparison, so it is
                    // checked explicitly, as in BankCommands.
                    if (Double.isNaN(depositAmount) || depositAmount <= 0 || depositAmount > max){
                        player.sendMessage(prefix + "§cСумма должна быть >0 и <= " + max + ". Введите заново:");
                        return;
                    }

                    // Floors to two decimals in the same way as for transfers.
                    double amount = BigDecimal.valueOf(depositAmount).setScale(2, RoundingMode.FLOOR).doubleValue();
                    // Items and balance change on the server thread, as for the transfer.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (api.deposit(player, amount)){
                            player.sendMessage(prefix + "§aПополнено: +" + amount);
                        } else {
                            player.sendMessage(prefix + "§cОшибка пополнения. Проверьте инвентарь.");
                        }
                    });
                } catch (NumberFormatException e){
                    player.sendMessage(prefix + "§cНеверная сумма. Введите число заново:");
                    return;
                }
                // Cleared once the task is scheduled, whatever its outcome.
                clearInputState(player);
                break;

            case WAITING_WITHDRAW_AMOUNT:
                try {
                    double withdrawAmount = Double.parseDouble(message);
                    double max = plugin.getConfig().getDouble("max-withdraw-amount", 10000.0);
                    // Reads the balance when the message arrives. Amounts above it are refused
                    // before anything is scheduled, and the balance is shown in the error text.
                    double current = api.getBalance(player);

                    if (Double.isNaN(withdrawAmount) || withdrawAmount <= 0 || withdrawAmount > max || withdrawAmount > current){
                        player.sendMessage(prefix + "§cСумма должна быть >0, <= " + max + " и <= доступного баланса (" + current + "). Введите заново:");
                        return;
                    }

                    double amount = BigDecimal.valueOf(withdrawAmount).setScale(2, RoundingMode.FLOOR).doubleValue();
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // A false result is reported here, but the state is already cleared, so
                        // the player has to start again to retry.
                        if (api.withdraw(player, amount)){
                            player.sendMessage(prefix + "§aСнято: -" + amount);
                        } else {
                            player.sendMessage(prefix + "§cОшибка снятия. Проверьте инвентарь.");
                        }
                    });
                } catch (NumberFormatException e){
                    player.sendMessage(prefix + "§cНеверная сумма. Введите число заново:");
                    return;
                }
                clearInputState(player);
                break;
        }
    }
}
