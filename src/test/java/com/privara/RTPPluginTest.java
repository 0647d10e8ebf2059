/*
 * End-to-end checks of the plugin's lifecycle on the test server. Enabling writes the default
 * files and picks up Vault's economy, and disabling stops a pending warm-up and writes cache.yml.
 * Reload rereads the language, and players and the console meet different checks. Each test writes
 * its config, starts the plugin through ServerTestCase, then drives it with rtp commands and waits
 * on the player's messages.
 */
package com.privara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

class RTPPluginTest extends ServerTestCase {
    @Test
    void enableWritesTheDefaultFilesHooksVaultAndDisableCancelsWarmupsAndSavesTheCache() throws Exception {
        Economy economy = vault();
        // vault() runs before start so the Vault plugin and its economy are already registered
        // when the plugin enables; assertSame then checks that this same object was hooked.
        start("privara.use");

        for (String name : List.of("config.yml", "messages_en.yml", "messages_tr.yml")) {
            assertTrue(new File(dataFolder, name).exists(), name);
        }
        assertSame(economy, plugin.getEconomy());
        rtp("mars");
        assertEquals("[PrivaRa] There is no world called mars.", await("mars"));

        rtp("");
        awaitWarmup();
        plugin.onDisable();
        // This waits long enough for a warm-up left running to fire, so zero "Teleported" messages
        // shows that onDisable stopped it.
        Thread.sleep(4500);
        assertEquals(0, count("Teleported"));
        assertTrue(new File(dataFolder, "cache.yml").exists());
    }

    @Test
    void reloadReadsTheLanguageAgainAndAnUnknownLanguageGetsACopyOfTheEnglishFile() throws Exception {
        config("language", "tr");
        start("privara.use", "privara.reload");
        rtp("mars");
        await("mars adında bir dünya yok.");

        // No messages file exists for "xx", so the reload must write messages_xx.yml, and it must
        // be byte for byte the English file.
        config("language", "xx");
        rtp("reload");
        await("Configuration reloaded.");
        assertEquals(Files.readString(new File(dataFolder, "messages_en.yml").toPath()),
                Files.readString(new File(dataFolder, "messages_xx.yml").toPath()));
    }

    @Test
    void reloadAndTeleportsNeedTheirPermissionsAndOnlyReloadWorksFromTheConsole() throws Exception {
        start();
        rtp("");
        await("You don't have permission");
        rtp("reload");
        // The player holds neither permission, so both the teleport and the reload give the
        // no-permission reply, two in all.
        assertEquals(2, count("You don't have permission"));

        List<String> said = new ArrayList<>();
        // This console holds every permission and records replies as plain text, so only the
        // Player check can refuse it.
        CommandSender console = new CommandSender() {
            @Override
            public void sendMessage(Component message) {
                said.add(PlainTextComponentSerializer.plainText().serialize(message));
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
        server.dispatch(console, "rtp");
        server.dispatch(console, "rtp reload");
        // Bare "rtp" is refused as players-only even though the console holds privara.use, while
        // reload goes through.
        assertEquals(List.of("[PrivaRa] Only players can teleport.", "[PrivaRa] Configuration reloaded."), said);
    }
}
