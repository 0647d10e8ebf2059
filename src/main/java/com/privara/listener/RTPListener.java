/*
 * Bukkit event handlers that pass on to the plugin's managers. Moving into another block or taking
 * damage during a warm-up cancels it with a message key, and quitting cancels it with no key. A
 * world that loads while the plugin runs gets its location cache built. The warm-up state lives in
 * the RTP manager; these handlers only check it and forward the call.
 */
package com.privara.listener;

import com.privara.RTPPlugin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;

/**
 * Cancels warm-ups on moving to another block, damage or leaving, and gives worlds loaded after
 * the start their location cache.
 */
public class RTPListener implements Listener {

    private final RTPPlugin plugin;

    public RTPListener(RTPPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Turning the head keeps the block, so it does not cancel.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        // Example: x going from 0.2 to 0.9 stays in block 0 and returns above, while 0.9 to 1.1
        // enters block 1 and cancels.
        UUID uuid = event.getPlayer().getUniqueId();
        if (plugin.getRtpManager().isWarmingUp(uuid)) {
            plugin.getRtpManager().cancelWarmup(uuid, true, "warmup-cancelled-move");
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // This fires for any cause and amount of damage. Without ignoreCancelled, even an event
        // that another plugin cancelled still ends the warm-up.
        if (event.getEntity() instanceof Player player && plugin.getRtpManager().isWarmingUp(player.getUniqueId())) {
            plugin.getRtpManager().cancelWarmup(player.getUniqueId(), true, "warmup-cancelled-damage");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // This is called without the isWarmingUp check the other handlers make, and it passes no
        // message key. The tests expect a leaving player to get no new message.
        plugin.getRtpManager().cancelWarmup(event.getPlayer().getUniqueId(), false, null);
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        // This covers worlds created after start, such as the cache test's "late" world, which
        // gets its own cached spots.
        plugin.getCacheManager().initWorldCache(event.getWorld());
    }
}
