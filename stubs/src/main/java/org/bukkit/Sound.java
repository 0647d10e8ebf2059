// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit;

public enum Sound {
    BLOCK_PORTAL_AMBIENT, ENTITY_ENDERMAN_TELEPORT
}
