// Stand-in for the Minecraft server's console (not a server): it starts the plugin on the
// stand-in server, turns each line of standard input into what a player does, and stops the
// plugin on "stop" or at the end of input. The scheduler runs 20 ticks a second.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;

public class Console {
    private final Server server;
    private boolean running = true;

    public Console(File folder, PrintStream out) throws ReflectiveOperationException, IOException {
        server = new Server(folder, out);
        server.enablePlugin();
    }

    public Server getServer() { return server; }

    /** One console line: join, quit, op, give, stop, or NAME followed by what the player does. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "stop" -> {
                server.disablePlugin();
                running = false;
            }
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(player(words[1]));
            case "op" -> player(words[1]).setOp(true);
            case "give" -> player(words[1]).getInventory()
                    .addItem(new ItemStack(Material.valueOf(words[2].toUpperCase()), Integer.parseInt(words[3])))
                    .values().forEach(item -> server.print("no room for " + item.getType() + " x" + item.getAmount()));
            default -> act(player(words[0]), line.stripLeading().substring(words[0].length()).stripLeading());
        }
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " online");
        return player;
    }

    private void act(Player player, String text) {
        String[] words = text.trim().split("\\s+");
        if (text.trim().equals("inv")) {
            server.print("[" + player.getName() + "] " + player.getInventory().describe());
        } else if (text.startsWith("/")) {
            player.performCommand(text.substring(1));
        } else if (text.startsWith("tab /")) {
            String[] parts = text.substring(5).split(" ", -1);
            PluginCommand command = server.getPluginCommand(parts[0]);
            String[] args = parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[] {""};
            // A command with no completer gives no suggestions here. Bukkit then falls back to the
            // names of online players.
            List<String> completions = command == null || command.getTabCompleter() == null ? List.of()
                    : command.getTabCompleter().onTabComplete(player, command, parts[0], args);
            server.print("[" + player.getName() + "] tab: " + String.join(", ", completions));
        } else if (words[0].equals("click") && words.length > 1) {
            if (player.getOpenInventory() == null) {
                server.print("[" + player.getName() + "] has no inventory open");
                return;
            }
            ClickType click = words.length > 2 ? ClickType.valueOf(words[2].toUpperCase()) : ClickType.LEFT;
            // The click only fires the event, since no item is ever moved, so cancelling it
            // changes nothing here. Bukkit moves the item unless a handler cancels the event.
            server.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), player, Integer.parseInt(words[1]), click));
        } else {
            // Chat is fired on the console's main loop thread, whereas Bukkit fires player chat
            // off the main server thread.
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text.trim());
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) server.print("<" + player.getName() + "> " + text.trim());
        }
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File("."), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.err.println(e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (console.running) {
            long start = System.nanoTime();
            console.server.tick(1);
            for (String line; console.running && (line = lines.poll()) != null; ) {
                try {
                    console.handle(line);
                } catch (RuntimeException e) {
                    System.out.println("Error: " + e);
                }
            }
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
    }
}
