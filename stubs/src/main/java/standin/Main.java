// The stand-in server's console (stubs/): worlds, Vault with an economy, PrivaRa from its plugin.yml
// and one player, driven from standard input; not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Builds a server with one funded player, then maps each console line to a player action or
 * command until stop or end of input.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        // Bukkit's Server and Vault's Economy are interfaces, but this stub builds both directly
        // with new instead of getting them from a running server.
        Server server = new Server(new File("."));
        server.createWorld("world");
        server.createWorld("world_nether");
        server.createWorld("world_the_end");
        Economy economy = new Economy();
        server.getPluginManager().addPlugin("Vault", new Plugin() { });
        server.getServicesManager().register(Economy.class, economy);
        server.loadPlugin();
        Player player = server.join("Steve", "privara.use", "privara.reload");
        economy.depositPlayer(player, 1000);
        System.out.println("Steve joined with a balance of 1000. Type /rtp ..., tab <command>, move <x> <z>, hurt, give <material> <amount> or stop.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "tab" -> System.out.println(server.tabComplete(player, line.replaceFirst("^\\s*tab\\s+/?", "")));
                    case "move" -> player.moveTo(new Location(player.getWorld(), Double.parseDouble(words[1]),
                            player.getLocation().getY(), Double.parseDouble(words[2])));
                    case "hurt" -> player.hurt();
                    case "give" -> player.getInventory().addItem(new ItemStack(Material.valueOf(words[1].toUpperCase()), Integer.parseInt(words[2])));
                    default -> {
                        if (words[0].startsWith("/")) {
                            server.dispatch(player, line.trim().substring(1));
                        } else {
                            System.out.println("Unknown input: " + line);
                        }
                    }
                }
            } catch (RuntimeException e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
        }
        server.stop();
    }
}
