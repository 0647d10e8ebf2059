// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), GRASS_BLOCK(true), SAND(true), MAGMA_BLOCK(true), CACTUS(true),
    WATER(false), LAVA(false), DIAMOND(false), EMERALD(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Any case, with or without "minecraft:"; null when no material has that name. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase().replace("MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
