package com.privara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RTPPluginTest {
    @TempDir
    Path folder;
    TestServer test;

    @AfterEach
    void stop() throws Exception {
        test.server.stop();
    }

    @Test
    void enableWritesTheDefaultFilesHooksVaultAndDisableCancelsWarmupsAndSavesTheCache() throws Exception {
        test = new TestServer(folder);
        Economy economy = test.vault();
        Player player = test.start("privara.use");

        for (String name : List.of("config.yml", "messages_en.yml", "messages_tr.yml")) {
            assertTrue(new File(test.dataFolder, name).exists(), name);
        }
        assertSame(economy, test.plugin.getEconomy());
        test.rtp("mars");
        assertEquals("[PrivaRa] There is no world called mars.", test.await("mars"));

        test.rtp("");
        test.awaitWarmup();
        test.plugin.onDisable();
        Thread.sleep(4500);
        assertEquals(0, test.count("Teleported"));
        assertTrue(new File(test.dataFolder, "cache.yml").exists());
    }

    @Test
    void reloadReadsTheLanguageAgainAndAnUnknownLanguageGetsACopyOfTheEnglishFile() throws Exception {
        test = new TestServer(folder).config("language", "tr");
        test.start("privara.use", "privara.reload");
        test.rtp("mars");
        test.await("mars adında bir dünya yok.");

        test.config("language", "xx");
        test.rtp("reload");
        test.await("Configuration reloaded.");
        assertEquals(Files.readString(new File(test.dataFolder, "messages_en.yml").toPath()),
                Files.readString(new File(test.dataFolder, "messages_xx.yml").toPath()));
    }

    @Test
    void reloadAndTeleportsNeedTheirPermissionsAndOnlyReloadWorksFromTheConsole() throws Exception {
        test = new TestServer(folder);
        test.start();
        test.rtp("");
        test.await("You don't have permission");
        test.rtp("reload");
        assertEquals(2, test.count("You don't have permission"));

        List<String> said = new ArrayList<>();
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
        test.server.dispatch(console, "rtp");
        test.server.dispatch(console, "rtp reload");
        assertEquals(List.of("[PrivaRa] Only players can teleport.", "[PrivaRa] Configuration reloaded."), said);
    }
}
