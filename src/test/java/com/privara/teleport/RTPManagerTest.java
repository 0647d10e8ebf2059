package com.privara.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.privara.TestServer;

import java.nio.file.Path;
import java.util.Arrays;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RTPManagerTest {
    @TempDir
    Path folder;
    TestServer test;

    @AfterEach
    void stop() throws Exception {
        test.server.stop();
    }

    @Test
    void aSecondTeleportWaitsForTheCooldownUnlessBypassed() throws Exception {
        test = new TestServer(folder).config("warmup", 0);
        Player player = test.start("privara.use");
        test.rtp("");
        test.await("Teleported to");
        test.rtp("");
        test.await("Wait 60 more seconds before teleporting again.");

        player.addPermission("privara.bypass.cooldown");
        test.rtp("");
        TestServer.await(() -> test.count("Teleported to") == 2);
    }

    @Test
    void theWarmupTeleportsAfterItsDelayAndMovingToAnotherBlockDamageOrLeavingCancelIt() throws Exception {
        test = new TestServer(folder).config("warmup", 2, "cooldown", 0);
        Player player = test.start("privara.use");
        test.rtp("");
        test.await("Teleporting in 2 seconds. Don't move!");
        test.awaitWarmup();
        test.rtp("");
        test.await("You are already waiting for a teleport.");
        player.moveTo(new Location(player.getWorld(), 0.9, 65, 0.1));
        test.await("Teleported to");

        test.rtp("");
        test.awaitWarmup();
        player.moveTo(new Location(player.getWorld(), player.getLocation().getX() + 1, 65, player.getLocation().getZ()));
        test.await("Teleport cancelled: you moved.");
        test.rtp("");
        test.awaitWarmup();
        player.hurt();
        test.await("Teleport cancelled: you took damage.");
        test.rtp("");
        test.awaitWarmup();
        int messages = player.getMessages().size();
        test.server.quit(player);
        Thread.sleep(1500);
        assertEquals(messages, player.getMessages().size());
        assertEquals(1, test.count("Teleported to"));
    }

    @Test
    void moneyIsCheckedAndTakenThroughVaultAndGivenBackWhenTheTeleportFails() throws Exception {
        test = new TestServer(folder.resolve("without-vault")).config("warmup", 0, "cooldown", 0, "cost.type", "money");
        test.start("privara.use");
        test.rtp("");
        test.await("Teleporting costs money, but no economy is available.");
        test.server.stop();

        test = new TestServer(folder.resolve("with-vault")).config("warmup", 0, "cooldown", 0, "cost.type", "money");
        Economy economy = test.vault();
        Player player = test.start("privara.use");
        economy.depositPlayer(player, 150);
        test.rtp("");
        test.await("100.00 was taken for the teleport.");
        test.await("Teleported to");
        assertEquals(50, economy.getBalance(player));
        test.rtp("");
        test.await("You need 100.00 to teleport.");

        player.addPermission("privara.bypass.cost");
        test.rtp("");
        TestServer.await(() -> test.count("Teleported to") == 2);
        assertEquals(50, economy.getBalance(player));

        // A player who has left can't be teleported.
        Player gone = test.server.join("Alex", "privara.use");
        economy.depositPlayer(gone, 100);
        test.server.quit(gone);
        test.server.dispatch(gone, "rtp");
        TestServer.await(() -> gone.getMessages().contains("[PrivaRa] No safe location found after 1 attempts."));
        assertEquals(100, economy.getBalance(gone));
    }

    @Test
    void itemsAreCheckedAndTakenFromTheLowestSlotsFirstAndGivenBackWhenTheTeleportFails() throws Exception {
        test = new TestServer(folder).config("warmup", 0, "cooldown", 0, "cost.type", "item", "cost.item.amount", 10);
        Player player = test.start("privara.use");
        player.getInventory().setItem(3, new ItemStack(Material.DIAMOND, 4));
        test.rtp("");
        test.await("You need 10 diamond to teleport.");

        player.getInventory().setItem(7, new ItemStack(Material.DIAMOND, 64));
        test.rtp("");
        test.await("10 diamond was taken for the teleport.");
        test.await("Teleported to");
        assertNull(player.getInventory().getContents()[3]);
        assertEquals(58, player.getInventory().getContents()[7].getAmount());

        test.server.quit(player);
        test.rtp("");
        test.await("No safe location found after 1 attempts.");
        assertEquals(58, Arrays.stream(player.getInventory().getContents()).filter(item -> item != null).mapToInt(ItemStack::getAmount).sum());
    }
}
