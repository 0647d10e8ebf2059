/*
 * Parses the rtp command and offers its tab completions. "reload" is checked first and needs only
 * privara.reload, so any sender may use it. Every other form needs a Player holding privara.use.
 * No argument searches the player's own world, "biome <name>" searches that world for one biome,
 * and any other single argument is taken as a world name. Each search is handed to the plugin's
 * RTP manager. Tab completion gathers every candidate for the current argument, then keeps those
 * that start with what was typed, ignoring case.
 */
package com.privara.command;

import com.privara.RTPPlugin;
import com.privara.config.RTPConfig;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /rtp, /rtp <world>, /rtp biome <biome> and /rtp reload. Only reload works from the console.
 */
public class RTPCommand implements CommandExecutor, TabCompleter {

    private final RTPPlugin plugin;

    public RTPCommand(RTPPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        RTPConfig config = plugin.getRtpConfig();

        // This comes before the Player check, which is why the console can reload. It also means a
        // single argument "reload" is never looked up as a world name.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("privara.reload")) {
                sender.sendMessage(config.getMessage("no-permission"));
                return true;
            }
            // The config is reloaded before the reply is built, so "reloaded" comes from the newly
            // loaded language file.
            config.load();
            sender.sendMessage(config.getMessage("reloaded"));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.getMessage("players-only"));
            return true;
        }
        if (!player.hasPermission("privara.use")) {
            player.sendMessage(config.getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            plugin.getRtpManager().executeRTP(player, player.getWorld());
        } else if (args.length == 2 && args[0].equalsIgnoreCase("biome")) {
            Biome biome = parseBiome(args[1]);
            if (biome == null) {
                player.sendMessage(config.getMessage("invalid-biome", Placeholder.unparsed("biome", args[1])));
            } else {
                plugin.getRtpManager().executeRTP(player, player.getWorld(), biome);
            }
        } else if (args.length == 1) {
            World world = plugin.getServer().getWorld(args[0]);
            if (world == null) {
                player.sendMessage(config.getMessage("world-not-found", Placeholder.unparsed("world", args[0])));
            } else {
                plugin.getRtpManager().executeRTP(player, world);
            }
        } else {
            // Reached for three or more arguments, or for two arguments whose first is not
            // "biome".
            player.sendMessage(config.getMessageRaw("usage"));
        }
        // Every path returns true, so Bukkit never prints a usage line from plugin.yml; all
        // replies come from the config's messages.
        return true;
    }

    /**
     * Any case matches; an unknown name gives null.
     */
    private Biome parseBiome(String name) {
        try {
            // Matching ignores case, so "Desert" becomes DESERT.
            return Biome.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.add("biome");
            if (sender.hasPermission("privara.reload")) {
                options.add("reload");
            }
            for (World world : plugin.getServer().getWorlds()) {
                options.add(world.getName());
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("biome")) {
            for (Biome biome : Biome.values()) {
                options.add(biome.name().toLowerCase());
            }
        }
        // On "rtp " the last argument is empty, so every option is kept. On "rtp world_n" only
        // world_nether is left. Three or more arguments leave the list empty.
        String typed = args[args.length - 1].toLowerCase();
        options.removeIf(option -> !option.toLowerCase().startsWith(typed));
        return options;
    }
}
