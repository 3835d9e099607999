/*
 * Broadcasts a clickable updates announcement to every online player on a repeating timer. The
 * constructor builds and schedules the task at once and keeps it in adTask, so stop can later
 * cancel it.
 */
package ru.pelveno.bank;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class NotificationManager {
    private final BankPluginSystem plugin;
    private static final boolean chat = true;
    /**
     * Holds the scheduled timer so stop can cancel it; it is assigned once, inside the
     * constructor.
     */
    private BukkitRunnable adTask;

    public NotificationManager(BankPluginSystem plugin) {
        this.plugin = plugin;
        // Scheduling happens here, so the plugin must already be enabled, because Bukkit's
        // scheduler rejects tasks from a disabled plugin.
        startAdTask();
    }

    /**
     * The message is rebuilt on each run, and runTaskTimer runs it on the server main thread, so
     * reading the player list and sending need no extra synchronisation.
     */
    private void startAdTask() {
        adTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Блок заголовка
                TextComponent title = new TextComponent(
                    ChatColor.GOLD.toString() + ChatColor.BOLD + "[Обновления BPS] " + ChatColor.RESET
                );

                // Основной текст
                TextComponent text = new TextComponent(
                    ChatColor.GRAY + "Следите за обновлениями и новыми версиями плагина BPS: "
                );

                // Блок ссылки
                TextComponent link = new TextComponent(
                    ChatColor.BLUE.toString() + ChatColor.UNDERLINE + "https://t.me/sample_updates"
                );
                // A click opens the same address that the visible link text shows.
                link.setClickEvent(new ClickEvent(
                    ClickEvent.Action.OPEN_URL,
                    "https://t.me/sample_updates"
                ));
                // ComponentBuilder.create() yields the component array that HoverEvent expects for
                // its tooltip.
                link.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(ChatColor.GRAY + "Кликните, чтобы открыть канал").create()
                ));

                // Серый текст с переносом строки
                TextComponent footer = new TextComponent(
                    ChatColor.GRAY + "\nЕсли хотите убрать это сообщение — все версии плагина на канале доступны без уведомлений."
                );

                // Сборка всех компонентов
                TextComponent fullMessage = new TextComponent();
                // The order of addExtra is the display order, and the footer's leading newline
                // puts it on its own line.
                fullMessage.addExtra(title);
                fullMessage.addExtra(text);
                fullMessage.addExtra(link);
                fullMessage.addExtra(footer);

                // Рассылка на всех игроков
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // With nobody online the loop does nothing, and players who join between runs
                    // get the next broadcast.
                    player.spigot().sendMessage(fullMessage);
                }
            }
        };

        // Запуск через 2 минуты (2400 тиков) и повторение каждые 2 минуты (2400 тиков)
        adTask.runTaskTimer(plugin, 2400L, 2400L);
    }

    /**
     * The null check covers a call made before startAdTask has assigned the task.
     */
    public void stop() {
        if (adTask != null) {
            adTask.cancel();
        }
    }
}
