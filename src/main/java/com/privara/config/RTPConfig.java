/*
 * Reads config.yml and the selected messages_<language>.yml into typed fields, then serves them
 * through getters and MiniMessage-rendering message lookups. load() is the only writer: it clears
 * and refills the blacklist sets, the per-world map and the message map, so calling it again acts
 * as a reload, and holders of the returned sets see the new contents. Radius and center settings
 * are parsed into immutable WorldSettings values, looked up by world name with a configured or
 * built-in default. Invalid materials and coordinates are logged and replaced by fallbacks rather
 * than aborting the load.
 */
package com.privara.config;

import com.privara.RTPPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class RTPConfig {

    private final RTPPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    // Config values
    private int cooldown;
    private int warmup;
    private int maxAttempts;

    /**
     * Filled by load() from blacklist-blocks; names that Material.matchMaterial cannot resolve are
     * logged and dropped.
     */
    private final Set<Material> blacklistBlocks = new HashSet<>();
    /**
     * Stored lowercased and trimmed, so lookups must normalize biome names the same way;
     * 'Deep_Ocean ' is stored as 'deep_ocean'.
     */
    private final Set<String> blacklistBiomes = new HashSet<>();

    /**
     * Keyed by the exact world name as written under worlds; getWorldSettings falls back to
     * defaultWorldSettings for any world not listed.
     */
    private final Map<String, WorldSettings> worldSettingsMap = new HashMap<>();

    private WorldSettings defaultWorldSettings;

    // Cost values
    private String costType;
    private double costMoneyAmount;
    private Material costItemMaterial;
    private int costItemAmount;

    // Effect values
    private boolean warmupParticlesEnabled;
    private String warmupParticleType;
    private int warmupParticleCount;

    private boolean warmupSoundEnabled;
    private String warmupSoundType;
    private float warmupSoundVolume;
    private float warmupSoundPitch;

    private boolean teleportParticlesEnabled;
    private String teleportParticleType;
    private int teleportParticleCount;

    private boolean teleportSoundEnabled;
    private String teleportSoundType;
    private float teleportSoundVolume;
    private float teleportSoundPitch;

    private String prefix;
    private final Map<String, String> messages = new HashMap<>();

    public RTPConfig(RTPPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // reloadConfig rereads config.yml from disk, so edits made since startup take effect when
        // load() runs again.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        this.cooldown = config.getInt("cooldown", 60);
        this.warmup = config.getInt("warmup", 5);
        this.maxAttempts = config.getInt("max-attempts", 15);

        // Load blacklist blocks
        blacklistBlocks.clear();
        // The set was just cleared so a reload does not keep entries from the previous load.
        List<String> blocks = config.getStringList("blacklist-blocks");
        for (String blockStr : blocks) {
            Material mat = Material.matchMaterial(blockStr);
            if (mat != null) {
                blacklistBlocks.add(mat);
            } else {
                plugin.getLogger().log(Level.WARNING, "Invalid blacklist block material: " + blockStr);
            }
        }

        // Load blacklist biomes
        blacklistBiomes.clear();
        List<String> biomes = config.getStringList("blacklist-biomes");
        for (String biomeStr : biomes) {
            if (biomeStr != null) {
                blacklistBiomes.add(biomeStr.toLowerCase().trim());
            }
        }

        // Load Per-World Settings
        worldSettingsMap.clear();
        // The map was cleared above, so worlds removed from the file lose their own settings on
        // reload; keys whose value is not a section are skipped.
        ConfigurationSection worldsSec = config.getConfigurationSection("worlds");
        if (worldsSec != null) {
            for (String worldName : worldsSec.getKeys(false)) {
                ConfigurationSection worldSec = worldsSec.getConfigurationSection(worldName);
                if (worldSec != null) {
                    worldSettingsMap.put(worldName, loadWorldSettings(worldSec));
                }
            }
        }

        // Load Default World Settings
        ConfigurationSection defaultSec = config.getConfigurationSection("default-world-settings");
        if (defaultSec != null) {
            this.defaultWorldSettings = loadWorldSettings(defaultSec);
        } else {
            // Built-in default when default-world-settings is absent: enabled, radius 1000 to 5000
            // around spawn, use-world-border true.
            this.defaultWorldSettings = new WorldSettings(true, 1000, 5000, "spawn", 0, 0, true);
        }

        // Load cost values
        this.costType = config.getString("cost.type", "none").toLowerCase();
        // costType above is lowercased, so 'Money' and 'money' end up identical; both amounts
        // default to 0.
        this.costMoneyAmount = config.getDouble("cost.money.amount", 0.0);

        String matStr = config.getString("cost.item.material", "DIAMOND");
        // matchMaterial accepts 'diamond' as well as 'DIAMOND'; an unknown name falls back to
        // DIAMOND with a warning, so costItemMaterial is never null after load.
        this.costItemMaterial = Material.matchMaterial(matStr);
        if (this.costItemMaterial == null) {
            this.costItemMaterial = Material.DIAMOND;
            plugin.getLogger().log(Level.WARNING, "Invalid cost item material: " + matStr + ". Falling back to DIAMOND.");
        }
        this.costItemAmount = config.getInt("cost.item.amount", 0);

        // Load effects
        this.warmupParticlesEnabled = config.getBoolean("effects.warmup.particles.enabled", true);
        // Particle and sound types are kept as raw strings and are not validated here.
        this.warmupParticleType = config.getString("effects.warmup.particles.type", "PORTAL");
        this.warmupParticleCount = config.getInt("effects.warmup.particles.count", 20);

        this.warmupSoundEnabled = config.getBoolean("effects.warmup.sound.enabled", true);
        this.warmupSoundType = config.getString("effects.warmup.sound.type", "BLOCK_PORTAL_AMBIENT");
        // Volume and pitch are read as doubles and narrowed to float.
        this.warmupSoundVolume = (float) config.getDouble("effects.warmup.sound.volume", 1.0);
        this.warmupSoundPitch = (float) config.getDouble("effects.warmup.sound.pitch", 1.0);

        this.teleportParticlesEnabled = config.getBoolean("effects.teleport.particles.enabled", true);
        this.teleportParticleType = config.getString("effects.teleport.particles.type", "DRAGON_BREATH");
        this.teleportParticleCount = config.getInt("effects.teleport.particles.count", 30);

        this.teleportSoundEnabled = config.getBoolean("effects.teleport.sound.enabled", true);
        this.teleportSoundType = config.getString("effects.teleport.sound.type", "ENTITY_ENDERMAN_TELEPORT");
        this.teleportSoundVolume = (float) config.getDouble("effects.teleport.sound.volume", 1.0);
        this.teleportSoundPitch = (float) config.getDouble("effects.teleport.sound.pitch", 1.0);

        // Save default localized message files if they aren't present
        try {
            // replace=false keeps any copy the server owner has edited; saveResource throws
            // IllegalArgumentException when the resource is absent from the jar, and that is
            // swallowed so a missing bundle does not abort loading.
            plugin.saveResource("messages_en.yml", false);
            plugin.saveResource("messages_tr.yml", false);
        } catch (IllegalArgumentException ignored) {
            // A bundled message file is missing from the jar
        }

        // Load localized messages
        String lang = config.getString("language", "en");
        String langFileName = "messages_" + lang + ".yml";
        // For language 'de' this resolves messages_de.yml in the data folder.
        File langFile = new File(plugin.getDataFolder(), langFileName);

        // Copy the English file as a template if the language file does not exist
        if (!langFile.exists()) {
            // When the chosen language has no file, the English file is copied under the new name
            // as a template to translate; if the English file is also missing nothing is created
            // and the check below logs an error.
            File defaultEn = new File(plugin.getDataFolder(), "messages_en.yml");
            if (defaultEn.exists()) {
                try {
                    Files.copy(defaultEn.toPath(), langFile.toPath());
                    plugin.getLogger().log(Level.INFO, "Generated new language template: " + langFileName);
                } catch (IOException e) {
                    plugin.getLogger().log(Level.SEVERE, "Could not generate language file: " + langFileName, e);
                }
            }
        }

        if (langFile.exists()) {
            FileConfiguration langConfig = YamlConfiguration.loadConfiguration(langFile);
            // Default prefix used when the language file has no prefix key.
            this.prefix = langConfig.getString("prefix", "<gradient:#00c6ff:#0072ff><b>[PrivaRa]</b></gradient> ");
            messages.clear();
            // Only top-level keys are read; every one except prefix becomes a message template.
            for (String key : langConfig.getKeys(false)) {
                if (key.equals("prefix")) continue;
                messages.put(key, langConfig.getString(key, ""));
            }
        } else {
            // messages and prefix were not touched on this path, so they keep whatever the
            // previous load set.
            plugin.getLogger().log(Level.SEVERE, "Could not load language file: " + langFileName);
        }
    }

    /**
     * Parses one world section. center is lowercased, then 'player' selects the player's position,
     * a value with a comma selects fixed coordinates, and anything else, including a bare number
     * like '100', leaves spawn with 0,0. Example: ' 250 , -40' splits into ' 250 ' and ' -40',
     * trimmed to coordinates 250.0 and -40.0.
     */
    private WorldSettings loadWorldSettings(ConfigurationSection section) {
        boolean enabled = section.getBoolean("enabled", true);
        int minRadius = section.getInt("min-radius", 1000);
        int maxRadius = section.getInt("max-radius", 5000);
        String center = section.getString("center", "spawn").toLowerCase();

        double centerX = 0.0;
        double centerZ = 0.0;
        String centerType = "spawn";

        if (center.equals("player")) {
            centerType = "player";
        } else if (center.contains(",")) {
            String[] split = center.split(",");
            // '5,' splits into one element because trailing empty strings are dropped, so split[1]
            // throws and spawn is kept; with '100,abc' centerX is already 100 when parsing fails,
            // but centerType stays spawn.
            try {
                centerX = Double.parseDouble(split[0].trim());
                centerZ = Double.parseDouble(split[1].trim());
                centerType = "coordinates";
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                plugin.getLogger().log(Level.WARNING, "Invalid center coordinates: " + center + ". Falling back to spawn.");
            }
        }

        boolean useWorldBorder = section.getBoolean("use-world-border", true);

        return new WorldSettings(enabled, minRadius, maxRadius, centerType, centerX, centerZ, useWorldBorder);
    }

    /**
     * Lookup is by exact, case-sensitive world name; all unlisted worlds share the single
     * defaultWorldSettings instance.
     */
    public WorldSettings getWorldSettings(World world) {
        return worldSettingsMap.getOrDefault(world.getName(), defaultWorldSettings);
    }

    /**
     * Prepends the prefix to the template and renders it with MiniMessage, passing the placeholder
     * resolvers through. A missing key yields a visible 'Missing message: key' line, while a key
     * set to an empty string returns Component.empty(), so a message can be switched off in the
     * language file.
     */
    public Component getMessage(String key, TagResolver... placeholders) {
        String msg = messages.getOrDefault(key, "Missing message: " + key);
        if (msg.isEmpty()) {
            return Component.empty();
        }
        return miniMessage.deserialize(prefix + msg, placeholders);
    }

    /**
     * Same lookup without the prefix, but a missing key gives an empty component instead of the
     * warning text.
     */
    public Component getMessageRaw(String key, TagResolver... placeholders) {
        String msg = messages.getOrDefault(key, "");
        if (msg.isEmpty()) {
            return Component.empty();
        }
        return miniMessage.deserialize(msg, placeholders);
    }

    // Getters
    public int getCooldown() {
        return cooldown;
    }

    public int getWarmup() {
        return warmup;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * Returns the live set that load() clears and refills, not a copy.
     */
    public Set<Material> getBlacklistBlocks() {
        return blacklistBlocks;
    }

    public Set<String> getBlacklistBiomes() {
        return blacklistBiomes;
    }

    public boolean isWarmupParticlesEnabled() {
        return warmupParticlesEnabled;
    }

    public String getWarmupParticleType() {
        return warmupParticleType;
    }

    public int getWarmupParticleCount() {
        return warmupParticleCount;
    }

    public boolean isWarmupSoundEnabled() {
        return warmupSoundEnabled;
    }

    public String getWarmupSoundType() {
        return warmupSoundType;
    }

    public float getWarmupSoundVolume() {
        return warmupSoundVolume;
    }

    public float getWarmupSoundPitch() {
        return warmupSoundPitch;
    }

    public boolean isTeleportParticlesEnabled() {
        return teleportParticlesEnabled;
    }

    public String getTeleportParticleType() {
        return teleportParticleType;
    }

    public int getTeleportParticleCount() {
        return teleportParticleCount;
    }

    public boolean isTeleportSoundEnabled() {
        return teleportSoundEnabled;
    }

    public String getTeleportSoundType() {
        return teleportSoundType;
    }

    public float getTeleportSoundVolume() {
        return teleportSoundVolume;
    }

    public float getTeleportSoundPitch() {
        return teleportSoundPitch;
    }

    /**
     * Lowercased in load(); 'none' when cost.type is absent.
     */
    public String getCostType() {
        return costType;
    }

    public double getCostMoneyAmount() {
        return costMoneyAmount;
    }

    public Material getCostItemMaterial() {
        return costItemMaterial;
    }

    public int getCostItemAmount() {
        return costItemAmount;
    }

    /**
     * Immutable per-world teleport area. centerType is 'spawn', 'player' or 'coordinates' when
     * built by loadWorldSettings or by the default in load(); centerX and centerZ carry meaning
     * only for 'coordinates'.
     */
    public static class WorldSettings {
        private final boolean enabled;
        private final int minRadius;
        private final int maxRadius;
        private final String centerType;
        private final double centerX;
        private final double centerZ;
        private final boolean useWorldBorder;

        public WorldSettings(boolean enabled, int minRadius, int maxRadius, String centerType, double centerX, double centerZ, boolean useWorldBorder) {
            this.enabled = enabled;
            this.minRadius = minRadius;
            this.maxRadius = maxRadius;
            this.centerType = centerType;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.useWorldBorder = useWorldBorder;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getMinRadius() {
            return minRadius;
        }

        public int getMaxRadius() {
            return maxRadius;
        }

        public String getCenterType() {
            return centerType;
        }

        public double getCenterX() {
            return centerX;
        }

        public double getCenterZ() {
            return centerZ;
        }

        public boolean isUseWorldBorder() {
            return useWorldBorder;
        }
    }
}
