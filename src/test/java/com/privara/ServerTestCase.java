/*
 * Base for the plugin tests. Each test gets a fresh server rooted in a JUnit temporary folder,
 * with three worlds created before the plugin loads. A test writes config.yml, may register Vault,
 * starts the plugin with one player, and dispatches rtp commands as that player. Replies arrive on
 * other threads, so checks poll the player's recorded messages by substring. The server is stopped
 * after every test.
 */
package com.privara;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets the stand-in server in a temporary folder with the console's worlds; start()
 * loads PrivaRa from its plugin.yml and lets one player join.
 */
public abstract class ServerTestCase {
    @TempDir
    protected Path folder;
    protected Server server;
    protected File dataFolder;
    protected RTPPlugin plugin;
    protected Player player;

    @BeforeEach
    void newServer() {
        // JUnit has filled the @TempDir field before any @BeforeEach method runs.
        newServer(folder);
    }

    /**
     * Taking the root lets a test build a second server in another folder, as the Vault test does,
     * or in the same folder to read back saved data, as the cache test does.
     */
    protected void newServer(Path root) {
        server = new Server(root.toFile());
        // This path is only computed here, so config() can write into it before the plugin has
        // started.
        dataFolder = new File(root.toFile(), "plugins/PrivaRa");
        server.createWorld("world");
        server.createWorld("world_nether");
        server.createWorld("world_the_end");
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    /** Writes config.yml: the current or else the bundled one, with these paths set to these values. */
    protected void config(Object... pathsAndValues) throws IOException {
        File file = new File(dataFolder, "config.yml");
        // The bundled file is read relative to the working directory. After the first write the
        // current file is edited, so settings add up: config("language", "tr") then
        // config("language", "xx") keeps every earlier key.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("src/main/resources/config.yml"));
        // Arguments are path/value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
        // a path that is not a String throws ClassCastException.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        config.save(file);
    }

    /**
     * Call this before start(), while the plugin can still see Vault and the economy when it
     * enables.
     */
    protected Economy vault() {
        Economy economy = new Economy();
        server.getPluginManager().addPlugin("Vault", new org.bukkit.plugin.Plugin() { });
        server.getServicesManager().register(Economy.class, economy);
        return economy;
    }

    protected Player start(String... permissions) throws Exception {
        plugin = (RTPPlugin) server.loadPlugin();
        player = server.join("Steve", permissions);
        return player;
    }

    protected void rtp(String args) {
        // An empty args string gives "rtp ", which the tests use as the bare /rtp.
        server.dispatch(player, "rtp " + args);
    }

    /** Waits for the player's first message that contains text, and returns it whole. */
    protected String await(String text) {
        try {
            // This rethrows with every recorded message, so a failing test shows what actually
            // arrived.
            await(() -> count(text) > 0);
        } catch (AssertionError e) {
            throw new AssertionError("No message with '" + text + "' in " + player.getMessages());
        }
        // This returns the earliest match, so tests clear the messages before reusing a text that
        // already appeared.
        return player.getMessages().stream().filter(message -> message.contains(text)).findFirst().orElseThrow();
    }

    protected void awaitWarmup() {
        await(() -> plugin.getRtpManager().isWarmingUp(player.getUniqueId()));
    }

    protected long count(String text) {
        return player.getMessages().stream().filter(message -> message.contains(text)).count();
    }

    protected static void await(BooleanSupplier condition) {
        // The 15-second deadline is checked between polls 10 ms apart; an interrupt becomes a test
        // failure instead of being ignored.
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
