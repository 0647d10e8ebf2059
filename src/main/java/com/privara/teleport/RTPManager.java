/*
 * Runs the random-teleport request flow. It checks cost, cooldown, pending requests and world
 * settings, then takes a location from the cache manager or searches with its own
 * SafeLocationFinder. The player is then teleported at once or after a warmup. Warmups are
 * WarmupSession objects ticked once per second on the player's entity scheduler, and the
 * UUID-keyed activeWarmups and activeSearches stop a second request from starting while one is
 * pending. Cost is checked on request and again just before teleporting, taken only at that point,
 * and refunded if the async teleport fails; the cooldown starts only after a successful teleport.
 */
package com.privara.teleport;

import com.privara.RTPPlugin;
import com.privara.config.RTPConfig;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class RTPManager {
    private final RTPPlugin plugin;
    private final SafeLocationFinder locationFinder;
    /**
     * UUID to the epoch-millis time the cooldown ends. Entries are never removed here; an expired
     * entry simply compares as already past.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, WarmupSession> activeWarmups = new ConcurrentHashMap<>();
    /**
     * Holds players whose live search has not completed yet. This covers the gap before a warmup
     * is registered.
     */
    private final Set<UUID> activeSearches = ConcurrentHashMap.newKeySet();

    public RTPManager(RTPPlugin plugin) {
        this.plugin = plugin;
        this.locationFinder = new SafeLocationFinder(plugin);
    }

    public void executeRTP(Player player, World targetWorld) {
        // A null biome selects the general pool.
        executeRTP(player, targetWorld, null);
    }

    /**
     * Checks run in a fixed order and nothing is charged here. Because cost comes first, a player
     * who cannot pay sees the cost message even while on cooldown.
     */
    public void executeRTP(Player player, World targetWorld, Biome targetBiome) {
        RTPConfig config = plugin.getRtpConfig();

        // 1. Check economy cost
        if (!checkCost(player)) {
            return; // Cost insufficient/missing, message already sent
        }

        // 2. Check cooldowns
        if (!player.hasPermission("privara.bypass.cooldown")) {
            long now = System.currentTimeMillis();
            long expire = cooldowns.getOrDefault(player.getUniqueId(), 0L);
            if (now < expire) {
                // Rounds up: 1500 ms left gives (1500+999)/1000 = 2 s and 1000 ms gives 1, so an
                // active cooldown never shows 0.
                long remaining = (expire - now + 999) / 1000; // Seconds remaining
                player.sendMessage(config.getMessage("cooldown-active", Placeholder.unparsed("time", String.valueOf(remaining))));
                return;
            }
        }

        // 3. Check if already warming up or still searching
        if (activeWarmups.containsKey(player.getUniqueId()) || activeSearches.contains(player.getUniqueId())) {
            player.sendMessage(config.getMessage("warmup-active"));
            return;
        }

        // 4. Validate world settings
        RTPConfig.WorldSettings worldSettings = config.getWorldSettings(targetWorld);
        if (!worldSettings.isEnabled()) {
            player.sendMessage(config.getMessage("world-disabled"));
            return;
        }

        // 5. Use a pre-generated location unless the center is the player
        if (!worldSettings.getCenterType().equalsIgnoreCase("player")) {
            // May return a location that has already been served, up to 10 times in all. A null
            // result falls through to the live search below.
            Location cachedLoc = plugin.getCacheManager().getAndRefill(targetWorld, targetBiome);
            if (cachedLoc != null) {
                int warmupDelay = player.hasPermission("privara.bypass.warmup") ? 0 : config.getWarmup();
                if (warmupDelay <= 0) {
                    teleportPlayer(player, cachedLoc);
                } else {
                    startWarmup(player, cachedLoc, warmupDelay);
                }
                return;
            }
        }

        // 6. Calculate starting center
        Location center;
        // Matching here is case-sensitive. Any value other than exactly "player" or "coordinates"
        // centres on world spawn.
        switch (worldSettings.getCenterType()) {
            case "player" -> center = player.getLocation();
            case "coordinates" -> center = new Location(targetWorld, worldSettings.getCenterX(), 0, worldSettings.getCenterZ());
            default -> center = targetWorld.getSpawnLocation();
        }

        // This number is used only in the messages; the finder gets the world settings and the
        // biome, not this count.
        int maxAttempts = (targetBiome != null) ? 100 : config.getMaxAttempts();
        player.sendMessage(config.getMessage("searching", 
            Placeholder.unparsed("attempt", "1"), 
            Placeholder.unparsed("max_attempts", String.valueOf(maxAttempts))
        ));

        // 7. Search for safe location asynchronously
        activeSearches.add(player.getUniqueId());
        locationFinder.find(targetWorld, center, worldSettings, targetBiome).thenAccept(loc -> {
            // A null result means the finder gave up. Nothing has been charged yet, so there is
            // nothing to refund.
            if (loc == null) {
                if (targetBiome != null) {
                    player.sendMessage(config.getMessage("no-safe-location-biome", 
                        Placeholder.unparsed("biome", targetBiome.name().toLowerCase()),
                        Placeholder.unparsed("attempts", String.valueOf(maxAttempts))
                    ));
                } else {
                    player.sendMessage(config.getMessage("no-safe-location", Placeholder.unparsed("attempts", String.valueOf(maxAttempts))));
                }
                return;
            }

            // The bypass permission is read again when the result arrives, not when the request
            // was made.
            int warmupDelay = player.hasPermission("privara.bypass.warmup") ? 0 : config.getWarmup();
            if (warmupDelay <= 0) {
                teleportPlayer(player, loc);
            } else {
                startWarmup(player, loc, warmupDelay);
            }
        }).whenComplete((ignored, error) -> activeSearches.remove(player.getUniqueId()));
    }

    /**
     * Replaces and cancels any earlier session for the player. The task first runs after 1 tick
     * and then every 20 ticks. For a delay of 3, ticks at 1, 21 and 41 count down 2, 1 and 0, so
     * the teleport happens on tick 41. The retired callback runs if the player entity is removed
     * first, and it cancels silently.
     */
    private void startWarmup(Player player, Location targetLoc, int delaySeconds) {
        RTPConfig config = plugin.getRtpConfig();
        player.sendMessage(config.getMessage("warmup-start", Placeholder.unparsed("delay", String.valueOf(delaySeconds))));

        WarmupSession session = new WarmupSession(player, player.getLocation(), targetLoc, delaySeconds);
        WarmupSession replaced = activeWarmups.put(player.getUniqueId(), session);
        if (replaced != null) {
            replaced.cancel();
        }

        // Use entity scheduler for 1-second tick updates
        ScheduledTask task = player.getScheduler().runAtFixedRate(plugin, scheduledTask -> session.tick(scheduledTask), () -> {
            // Player retired or kicked before teleport
            cancelWarmup(player.getUniqueId(), false, null);
        }, 1L, 20L);
        
        // The task is assigned only after scheduling. A cancel before this point sets the flag,
        // and the next tick then stops the task itself.
        session.setScheduledTask(task);
    }

    public void cancelWarmup(UUID uuid, boolean notify, String messageKey) {
        // Removing first means each session is cancelled through this path only once. A message is
        // sent only when notify is true, a key is given and the player is online.
        WarmupSession session = activeWarmups.remove(uuid);
        if (session != null) {
            session.cancel();
            if (notify && messageKey != null) {
                Player player = plugin.getServer().getPlayer(uuid);
                if (player != null) {
                    player.sendMessage(plugin.getRtpConfig().getMessage(messageKey));
                }
            }
        }
    }

    public void cancelAllWarmups() {
        // The key-set iterator of a ConcurrentHashMap tolerates the removals that cancelWarmup
        // makes during the loop.
        for (UUID uuid : activeWarmups.keySet()) {
            cancelWarmup(uuid, false, null);
        }
    }

    public boolean isWarmingUp(UUID uuid) {
        return activeWarmups.containsKey(uuid);
    }

    /**
     * Cost is checked again because the balance or inventory may have changed during a warmup or
     * search. It is taken before teleportAsync, so the failure branch must refund it.
     */
    private void teleportPlayer(Player player, Location loc) {
        RTPConfig config = plugin.getRtpConfig();

        // Double-check cost before actual teleport
        if (!checkCost(player)) {
            return;
        }

        // Deduct cost
        if (!deductCost(player)) {
            return;
        }

        player.sendMessage(config.getMessage("teleporting"));

        // Teleport player asynchronously via Paper's teleportAsync
        player.teleportAsync(loc).thenAccept(success -> {
            if (success) {
                playTeleportEffects(player, loc);
                player.sendMessage(config.getMessage("success", 
                    Placeholder.unparsed("x", String.format("%.1f", loc.getX())),
                    Placeholder.unparsed("y", String.format("%.1f", loc.getY())),
                    Placeholder.unparsed("z", String.format("%.1f", loc.getZ()))
                ));

                // Apply global cooldown
                int cdSeconds = config.getCooldown();
                if (cdSeconds > 0 && !player.hasPermission("privara.bypass.cooldown")) {
                    // The long multiplication keeps large cooldowns from overflowing int; for
                    // example, 60 s gives now + 60000 ms.
                    cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + (cdSeconds * 1000L));
                }
            } else {
                // Teleport failed, refund cost
                refundCost(player);
                // The failure message reports 1 attempt because only this single teleport was
                // tried.
                player.sendMessage(config.getMessage("no-safe-location", Placeholder.unparsed("attempts", "1")));
            }
        });
    }

    private void playTeleportEffects(Player player, Location loc) {
        RTPConfig config = plugin.getRtpConfig();

        // Play particle effects
        if (config.isTeleportParticlesEnabled()) {
            // Unknown or missing names fall back to the given default.
            Particle particle = parseParticle(config.getTeleportParticleType(), Particle.DRAGON_BREATH);
            loc.getWorld().spawnParticle(particle, loc, config.getTeleportParticleCount(), 0.5, 1.0, 0.5, 0.1);
        }

        // Play teleport sounds
        if (config.isTeleportSoundEnabled()) {
            Sound sound = parseSound(config.getTeleportSoundType(), Sound.ENTITY_ENDERMAN_TELEPORT);
            loc.getWorld().playSound(loc, sound, config.getTeleportSoundVolume(), config.getTeleportSoundPitch());
        }
    }

    private Particle parseParticle(String name, Particle fallback) {
        // Catching every exception covers both a null name and an unknown constant.
        try {
            return Particle.valueOf(name.toUpperCase());
        } catch (Exception e) {
            return fallback;
        }
    }

    private Sound parseSound(String name, Sound fallback) {
        try {
            return Sound.valueOf(name.toUpperCase());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Holds one pending warmup. The cancelled flag and the task cancel together stop further
     * ticks, even before the task has been assigned.
     */
    private class WarmupSession {
        private final Player player;
        private final Location startLoc;
        private final Location targetLoc;
        private int secondsRemaining;
        private ScheduledTask scheduledTask;
        private boolean cancelled = false;

        public WarmupSession(Player player, Location startLoc, Location targetLoc, int secondsRemaining) {
            this.player = player;
            this.startLoc = startLoc;
            this.targetLoc = targetLoc;
            this.secondsRemaining = secondsRemaining;
        }

        public void setScheduledTask(ScheduledTask task) {
            this.scheduledTask = task;
        }

        /**
         * Decrements first and then plays effects at the player's current position, so effects
         * also play on the final tick just before teleporting.
         */
        public void tick(ScheduledTask task) {
            if (cancelled) {
                task.cancel();
                return;
            }

            secondsRemaining--;
            RTPConfig config = plugin.getRtpConfig();

            // Play particle effects
            if (config.isWarmupParticlesEnabled()) {
                Particle particle = parseParticle(config.getWarmupParticleType(), Particle.PORTAL);
                player.getWorld().spawnParticle(particle, player.getLocation(), config.getWarmupParticleCount(), 0.5, 1.0, 0.5, 0.1);
            }

            // Play warmup sounds
            if (config.isWarmupSoundEnabled()) {
                Sound sound = parseSound(config.getWarmupSoundType(), Sound.BLOCK_PORTAL_AMBIENT);
                player.getWorld().playSound(player.getLocation(), sound, config.getWarmupSoundVolume(), config.getWarmupSoundPitch());
            }

            if (secondsRemaining <= 0) {
                // Done! Teleport
                task.cancel();
                // Removed before teleporting so that isWarmingUp reports false and the player can
                // make a new request while the async teleport runs.
                activeWarmups.remove(player.getUniqueId());
                teleportPlayer(player, targetLoc);
            }
        }

        public void cancel() {
            this.cancelled = true;
            if (scheduledTask != null) {
                scheduledTask.cancel();
            }
        }
    }

    /**
     * Accepts "money" and "item" cost types in any case; any other type makes the request free. A
     * money cost needs an economy provider, and without one the request is refused.
     */
    private boolean checkCost(Player player) {
        if (player.hasPermission("privara.bypass.cost")) return true;

        RTPConfig config = plugin.getRtpConfig();
        String type = config.getCostType();

        if (type.equalsIgnoreCase("money")) {
            if (plugin.getEconomy() == null) {
                player.sendMessage(config.getMessage("vault-missing"));
                return false;
            }
            double amount = config.getCostMoneyAmount();
            if (!plugin.getEconomy().has(player, amount)) {
                player.sendMessage(config.getMessage("insufficient-money", Placeholder.unparsed("cost", String.format("%.2f", amount))));
                return false;
            }
        } else if (type.equalsIgnoreCase("item")) {
            Material material = config.getCostItemMaterial();
            int amount = config.getCostItemAmount();
            if (!hasItem(player, material, amount)) {
                player.sendMessage(config.getMessage("insufficient-items", 
                    Placeholder.unparsed("amount", String.valueOf(amount)),
                    Placeholder.unparsed("material", material.name().toLowerCase())
                ));
                return false;
            }
        }
        return true;
    }

    /**
     * Mirrors checkCost. A failed withdrawal or removal returns false without a message, and
     * teleportPlayer then stops silently.
     */
    private boolean deductCost(Player player) {
        if (player.hasPermission("privara.bypass.cost")) return true;

        RTPConfig config = plugin.getRtpConfig();
        String type = config.getCostType();

        if (type.equalsIgnoreCase("money")) {
            if (plugin.getEconomy() == null) return false;
            double amount = config.getCostMoneyAmount();
            EconomyResponse response = plugin.getEconomy().withdrawPlayer(player, amount);
            if (response.transactionSuccess()) {
                player.sendMessage(config.getMessage("cost-deducted-money", Placeholder.unparsed("cost", String.format("%.2f", amount))));
                return true;
            }
            return false;
        } else if (type.equalsIgnoreCase("item")) {
            Material material = config.getCostItemMaterial();
            int amount = config.getCostItemAmount();
            if (removeItem(player, material, amount)) {
                player.sendMessage(config.getMessage("cost-deducted-item", 
                    Placeholder.unparsed("amount", String.valueOf(amount)),
                    Placeholder.unparsed("material", material.name().toLowerCase())
                ));
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Mirrors deductCost, so bypass holders and unknown cost types get nothing back.
     */
    private void refundCost(Player player) {
        if (player.hasPermission("privara.bypass.cost")) return;

        RTPConfig config = plugin.getRtpConfig();
        String type = config.getCostType();

        if (type.equalsIgnoreCase("money")) {
            if (plugin.getEconomy() != null) {
                plugin.getEconomy().depositPlayer(player, config.getCostMoneyAmount());
            }
        } else if (type.equalsIgnoreCase("item")) {
            Material material = config.getCostItemMaterial();
            int amount = config.getCostItemAmount();
            player.getInventory().addItem(new ItemStack(material, amount));
        }
    }

    /**
     * Sums matching stack sizes and returns as soon as the total reaches the amount. For example,
     * needing 5 with stacks of 3 and 4 returns true at the second stack. An amount of zero or less
     * always passes.
     */
    private boolean hasItem(Player player, Material material, int amount) {
        if (amount <= 0) return true;
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
                if (count >= amount) return true;
            }
        }
        return false;
    }

    private boolean removeItem(Player player, Material material, int amount) {
        if (amount <= 0) return true;
        // Checking first means nothing is removed when the player has too few items.
        if (!hasItem(player, material, amount)) return false;

        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();
        // Walks slots in order. A stack larger than the rest shrinks, and smaller stacks are
        // cleared. Taking 5 from stacks of 3 and 4 clears the first (2 left) and sets the second
        // to 2.
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item != null && item.getType() == material) {
                int itemAmt = item.getAmount();
                if (itemAmt > remaining) {
                    item.setAmount(itemAmt - remaining);
                    remaining = 0;
                    break;
                } else {
                    remaining -= itemAmt;
                    player.getInventory().setItem(i, null);
                }
            }
        }
        return remaining == 0;
    }
}
