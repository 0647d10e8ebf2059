/*
 * Checks the teleport flow around the search. A player may have only one pending teleport, and
 * there is a cooldown with a bypass permission. The warm-up has its cancel triggers and a bypass.
 * Money or item costs are taken through Vault or the inventory and given back when the teleport
 * fails. These tests make a teleport fail by having the player quit first.
 */
package com.privara.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privara.ServerTestCase;

import java.util.Arrays;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RTPManagerTest extends ServerTestCase {
    @Test
    void aSecondTeleportWaitsForTheFirstSearchAndTheCooldownUnlessBypassed() throws Exception {
        config("warmup", 0, "default-world-settings.center", "player");
        start("privara.use");
        rtp("");
        // The second command arrives while the first search is still running and is refused.
        rtp("");
        await("You are already waiting for a teleport.");
        await("Teleported to");
        rtp("");
        // The cooldown comes from the bundled config, since only warmup and the center are set
        // here.
        await("Wait 60 more seconds before teleporting again.");

        player.addPermission("privara.bypass.cooldown");
        rtp("");
        await(() -> count("Teleported to") == 2);
    }

    @Test
    void theWarmupTeleportsAfterItsDelayAndMovingToAnotherBlockDamageOrLeavingCancelIt() throws Exception {
        config("warmup", 2, "cooldown", 0);
        start("privara.use");
        rtp("");
        await("Teleporting in 2 seconds. Don't move!");
        awaitWarmup();
        // The pending warm-up also blocks a second command.
        rtp("");
        await("You are already waiting for a teleport.");
        // x 0.9 and z 0.1 floor to block 0, 65, 0. A move inside one block does not cancel, so the
        // warm-up completes.
        player.moveTo(new Location(player.getWorld(), 0.9, 65, 0.1));
        await("Teleported to");

        rtp("");
        awaitWarmup();
        // Adding 1 to x always crosses into the next block, which cancels.
        player.moveTo(new Location(player.getWorld(), player.getLocation().getX() + 1, 65, player.getLocation().getZ()));
        await("Teleport cancelled: you moved.");
        rtp("");
        awaitWarmup();
        player.hurt();
        await("Teleport cancelled: you took damage.");
        rtp("");
        awaitWarmup();
        int messages = player.getMessages().size();
        server.quit(player);
        // The sleep gives any late message time to arrive. None should, and exactly one teleport
        // stays counted.
        Thread.sleep(1500);
        assertEquals(messages, player.getMessages().size());
        assertEquals(1, count("Teleported to"));

        // This player has privara.bypass.warmup, so the teleport happens with no "Teleporting in"
        // message.
        Player hurried = server.join("Alex", "privara.use", "privara.bypass.warmup");
        server.dispatch(hurried, "rtp");
        await(() -> hurried.getMessages().stream().anyMatch(message -> message.contains("Teleported to")));
        assertTrue(hurried.getMessages().stream().noneMatch(message -> message.contains("Teleporting in")));
    }

    @Test
    void moneyIsCheckedAndTakenThroughVaultAndGivenBackWhenTheTeleportFails() throws Exception {
        config("warmup", 0, "cooldown", 0, "cost.type", "money");
        start("privara.use");
        rtp("");
        await("Teleporting costs money, but no economy is available.");
        server.stop();

        // This is a fresh server in a subfolder, so its config must be written again.
        newServer(folder.resolve("with-vault"));
        config("warmup", 0, "cooldown", 0, "cost.type", "money");
        Economy economy = vault();
        start("privara.use");
        economy.depositPlayer(player, 150);
        rtp("");
        await("100.00 was taken for the teleport.");
        await("Teleported to");
        // 150 - 100 = 50, which is too little for the next 100.
        assertEquals(50, economy.getBalance(player));
        rtp("");
        await("You need 100.00 to teleport.");

        player.addPermission("privara.bypass.cost");
        rtp("");
        await(() -> count("Teleported to") == 2);
        // The bypass permission leaves the balance at 50.
        assertEquals(50, economy.getBalance(player));

        // A player who has left can't be teleported.
        Player gone = server.join("Alex", "privara.use");
        economy.depositPlayer(gone, 100);
        server.quit(gone);
        server.dispatch(gone, "rtp");
        await(() -> gone.getMessages().contains("[PrivaRa] No safe location found after 1 attempts."));
        // The balance of 100 at the end means any withdrawal was refunded after the failure.
        assertEquals(100, economy.getBalance(gone));
    }

    @Test
    void itemsAreCheckedAndTakenFromTheLowestSlotsFirstAndGivenBackWhenTheTeleportFails() throws Exception {
        config("warmup", 0, "cooldown", 0, "cost.type", "item", "cost.item.amount", 10);
        start("privara.use");
        // Four diamonds in slot 3 are fewer than the 10 needed.
        player.getInventory().setItem(3, new ItemStack(Material.DIAMOND, 4));
        rtp("");
        await("You need 10 diamond to teleport.");

        player.getInventory().setItem(7, new ItemStack(Material.DIAMOND, 64));
        rtp("");
        await("10 diamond was taken for the teleport.");
        await("Teleported to");
        assertNull(player.getInventory().getContents()[3]);
        // The 10 are taken as 4 from slot 3, which empties it, and then 6 from slot 7, leaving 64
        // - 6 = 58.
        assertEquals(58, player.getInventory().getContents()[7].getAmount());

        server.quit(player);
        rtp("");
        await("No safe location found after 1 attempts.");
        // Only the total is checked, because returned items may go back into other slots.
        assertEquals(58, Arrays.stream(player.getInventory().getContents()).filter(item -> item != null).mapToInt(ItemStack::getAmount).sum());
    }
}
