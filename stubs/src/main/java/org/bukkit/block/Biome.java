// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit.block;

import org.bukkit.NamespacedKey;

public enum Biome {
    PLAINS, FOREST, DESERT, OCEAN, SNOWY_PLAINS, RIVER;

    public NamespacedKey getKey() {
        return new NamespacedKey("minecraft", name().toLowerCase());
    }
}
