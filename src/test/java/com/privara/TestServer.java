package com.privara;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The stand-in server in a temporary folder, with the worlds of the console, PrivaRa loaded from
 * its plugin.yml and one player.
 */
public class TestServer {
    public final Server server;
    public final File dataFolder;
    public RTPPlugin plugin;
    public Player player;

    public TestServer(Path root) {
        server = new Server(root.toFile());
        dataFolder = new File(root.toFile(), "plugins/PrivaRa");
        server.createWorld("world");
        server.createWorld("world_nether");
        server.createWorld("world_the_end");
    }

    /** Writes config.yml: the bundled one with these paths set to these values. */
    public TestServer config(Object... pathsAndValues) throws IOException {
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("src/main/resources/config.yml"));
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        config.save(file);
        return this;
    }

    public Economy vault() {
        Economy economy = new Economy();
        server.getPluginManager().addPlugin("Vault", new org.bukkit.plugin.Plugin() { });
        server.getServicesManager().register(Economy.class, economy);
        return economy;
    }

    public Player start(String... permissions) throws Exception {
        plugin = (RTPPlugin) server.loadPlugin();
        player = server.join("Steve", permissions);
        return player;
    }

    public void rtp(String args) {
        server.dispatch(player, "rtp " + args);
    }

    /** Waits for the player's first message that contains text, and returns it whole. */
    public String await(String text) {
        try {
            await(() -> player.getMessages().stream().anyMatch(message -> message.contains(text)));
        } catch (AssertionError e) {
            throw new AssertionError("No message with '" + text + "' in " + player.getMessages());
        }
        return player.getMessages().stream().filter(message -> message.contains(text)).findFirst().orElseThrow();
    }

    public void awaitWarmup() {
        await(() -> plugin.getRtpManager().isWarmingUp(player.getUniqueId()));
    }

    public long count(String text) {
        return player.getMessages().stream().filter(message -> message.contains(text)).count();
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
