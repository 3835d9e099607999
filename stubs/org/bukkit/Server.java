// Stand-in for the Minecraft server (not a server: no world, no network). It loads one plugin from
// plugin.yml, routes commands to it, delivers events, runs scheduled tasks tick by tick and prints
// what players are shown, colour codes removed.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private final World world = new World(this, "world");
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[CONSOLE] " + ChatColor.stripColor(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
    };
    private long currentTick;
    private JavaPlugin plugin;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Loads the plugin named by plugin.yml on the classpath, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin enablePlugin() throws ReflectiveOperationException, IOException {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), name);
        for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(command, new PluginCommand(command));
        }
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugin() {
        plugin.onDisable();
    }

    public void print(String line) {
        out.println(line);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public CommandSender getConsoleSender() { return console; }
    public World getWorld() { return world; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    /**
     * Finds only the exact name, ignoring case, unlike Bukkit, which falls back to an online
     * player whose name starts with the given text.
     */
    public Player getPlayer(String name) { return players.get(name.toLowerCase()); }

    public Player join(String name) {
        Player player = new Player(this, name);
        players.put(name.toLowerCase(), player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        players.remove(player.getName().toLowerCase());
        player.closeInventory();
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    /** Runs a command line, without its slash; spaces between arguments collapse. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public long getCurrentTick() { return currentTick; }

    public void schedule(BukkitRunnable task) {
        tasks.add(task);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (BukkitRunnable task : new ArrayList<>(tasks)) {
                if (!task.tick(currentTick)) tasks.remove(task);
            }
        }
    }
}
