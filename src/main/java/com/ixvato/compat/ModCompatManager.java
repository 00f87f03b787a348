/*
 * Records, per player UUID, which map mods a client announced, by translating known plugin channel
 * names into mod values and ignoring all other channels. registerChannel fills the record,
 * hasXaeros and hasJourneyMap read it, and removePlayer discards it.
 */
package com.ixvato.compat;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Tracks which client-side mods a player has, based on the plugin
 * messaging channels reported for that player.
 */
public class ModCompatManager {

    public enum ClientMod {
        XAEROS_MINIMAP,
        XAEROS_WORLDMAP,
        JOURNEYMAP
    }

    /**
     * Three JourneyMap channels map to one value, so any one of them marks JourneyMap; a null
     * channel makes get throw.
     */
    private static final Map<String, ClientMod> CHANNEL_TO_MOD = Map.of(
            "xaerominimap:main", ClientMod.XAEROS_MINIMAP,
            "xaeroworldmap:main", ClientMod.XAEROS_WORLDMAP,
            "journeymap:version", ClientMod.JOURNEYMAP,
            "journeymap:common", ClientMod.JOURNEYMAP,
            "journeymap:waypoint", ClientMod.JOURNEYMAP
    );

    private final Map<UUID, Set<ClientMod>> playerMods = new ConcurrentHashMap<>();

    public void registerChannel(Player player, String channel) {
        ClientMod mod = CHANNEL_TO_MOD.get(channel);
        if (mod != null) {
            // A set is created only on the first recognized channel, and repeats of the same mod
            // collapse into one entry.
            playerMods.computeIfAbsent(player.getUniqueId(),
                    k -> ConcurrentHashMap.newKeySet()).add(mod);
        }
    }

    public void removePlayer(UUID playerId) {
        playerMods.remove(playerId);
    }

    public boolean hasXaeros(Player player) {
        Set<ClientMod> mods = playerMods.get(player.getUniqueId());
        if (mods == null) return false;
        // Either Xaero mod is enough, so minimap alone returns true.
        return mods.contains(ClientMod.XAEROS_MINIMAP)
                || mods.contains(ClientMod.XAEROS_WORLDMAP);
    }

    public boolean hasJourneyMap(Player player) {
        Set<ClientMod> mods = playerMods.get(player.getUniqueId());
        return mods != null && mods.contains(ClientMod.JOURNEYMAP);
    }
}
