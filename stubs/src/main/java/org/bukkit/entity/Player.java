// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender, Entity {
    private final UUID uuid = UUID.randomUUID();
    private final String name;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final PlayerInventory inventory = new PlayerInventory();
    private final EntityScheduler scheduler;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile Location location;
    private volatile boolean online = true;

    public Player(String name, Location location, EntityScheduler scheduler, String... permissions) {
        this.name = name;
        this.location = location;
        this.scheduler = scheduler;
        this.permissions.addAll(List.of(permissions));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only permissions given at join or by addPermission count; Paper also grants permissions
        // through operator status and declared defaults.
        return permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    /** The plain text of every message received, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        System.out.println("[to " + name + "] " + text);
    }

    /** Completes false once the player has left the server. */
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        if (online) {
            // The location changes without any event, whereas Paper fires a PlayerTeleportEvent
            // that a listener can cancel.
            location = target;
        }
        return CompletableFuture.completedFuture(online);
    }

    public void moveTo(Location to) {
        Location from = location;
        location = to;
        Bukkit.getServer().getPluginManager().callEvent(new PlayerMoveEvent(this, from, to));
    }

    public void hurt() {
        Bukkit.getServer().getPluginManager().callEvent(new EntityDamageEvent(this));
    }

    /** Called by the server when the player leaves: the player's scheduled tasks retire. */
    public void leave() {
        online = false;
        scheduler.retire();
    }
}
