/*
 * Bootstraps the random-teleport plugin: onEnable loads configuration, optionally hooks a Vault
 * economy, builds the teleport and location-cache managers, then wires the rtp command and the
 * event listener, while onDisable cancels pending warmups and saves the cache. RTPManager,
 * LocationCacheManager, RTPCommand and RTPListener each receive this plugin and reach shared state
 * through its getters, so the config is loaded before any of them is built.
 */
package com.privara;

import com.privara.command.RTPCommand;
import com.privara.config.RTPConfig;
import com.privara.listener.RTPListener;
import com.privara.teleport.LocationCacheManager;
import com.privara.teleport.RTPManager;

import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class RTPPlugin extends JavaPlugin {

    private RTPConfig rtpConfig;
    private RTPManager rtpManager;
    private LocationCacheManager cacheManager;
    /**
     * Stays null when Vault is absent or no economy provider is registered, so callers of
     * getEconomy must handle null.
     */
    private Economy economy;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists, so RTPConfig.load, which rereads from
        // disk, finds a file on first start.
        saveDefaultConfig();
        this.rtpConfig = new RTPConfig(this);
        this.rtpConfig.load();

        // Hook into Vault Economy (Optional)
        if (getServer().getPluginManager().getPlugin("Vault") != null) {
            if (setupEconomy()) {
                getLogger().log(Level.INFO, "Vault economy hooked successfully.");
            } else {
                getLogger().log(Level.WARNING, "Vault found but failed to hook economy provider.");
            }
        }

        this.rtpManager = new RTPManager(this);
        this.cacheManager = new LocationCacheManager(this);
        this.cacheManager.loadCache();
        this.cacheManager.startPreGeneration();

        RTPCommand rtpCommand = new RTPCommand(this);
        PluginCommand cmd = getCommand("rtp");
        // getCommand returns null when rtp is not declared in plugin.yml; the plugin then enables
        // without the command instead of throwing.
        if (cmd != null) {
            cmd.setExecutor(rtpCommand);
            cmd.setTabCompleter(rtpCommand);
        }

        getServer().getPluginManager().registerEvents(new RTPListener(this), this);

        getLogger().log(Level.INFO, "PrivaRa has been enabled successfully.");
    }

    private boolean setupEconomy() {
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        economy = rsp.getProvider();
        return economy != null;
    }

    @Override
    public void onDisable() {
        // Null checks cover a disable that follows an onEnable which stopped before these managers
        // were assigned.
        if (rtpManager != null) {
            rtpManager.cancelAllWarmups();
        }
        if (cacheManager != null) {
            cacheManager.saveCache();
        }
        getLogger().log(Level.INFO, "PrivaRa has been disabled.");
    }

    public RTPConfig getRtpConfig() {
        return rtpConfig;
    }

    public RTPManager getRtpManager() {
        return rtpManager;
    }

    public LocationCacheManager getCacheManager() {
        return cacheManager;
    }

    public Economy getEconomy() {
        return economy;
    }
}
