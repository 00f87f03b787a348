package com.ixvato;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Keeps each player's last-seen location, so that /loc get can report it once they are offline.
 * The locations are kept in a file in the plug-in's data folder, one player a line, and outlive a
 * server restart.
 */
public class LocationStore {

    public record StoredLocation(String playerName, int x, int y, int z, String world, long timestamp) {}

    private final IxvaToPlugin plugin;
    private final File file;
    // Keyed by the lowercased name, since the server matches player names without regard to case.
    private final Map<String, StoredLocation> locations = new ConcurrentHashMap<>();

    public LocationStore(IxvaToPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "locations.tsv");
        if (!file.exists()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // The world name comes last, so a tab is the only character it can't hold.
                String[] fields = line.split("\t", 6);
                StoredLocation stored = new StoredLocation(fields[0], Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), fields[5], Long.parseLong(fields[4]));
                locations.put(stored.playerName().toLowerCase(), stored);
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not read " + file, e);
        }
    }

    public void update(Player player) {
        Location loc = player.getLocation();
        StoredLocation stored = new StoredLocation(player.getName(), loc.getBlockX(), loc.getBlockY(),
                loc.getBlockZ(), loc.getWorld().getName(), System.currentTimeMillis());
        locations.put(stored.playerName().toLowerCase(), stored);
        List<String> lines = locations.values().stream()
                .map(s -> String.join("\t", s.playerName(), String.valueOf(s.x()), String.valueOf(s.y()),
                        String.valueOf(s.z()), String.valueOf(s.timestamp()), s.world()))
                .toList();
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save " + file, e);
        }
    }

    public Optional<StoredLocation> getByName(String name) {
        return Optional.ofNullable(locations.get(name.toLowerCase()));
    }
}
