/*
 * Implements the /loc command, through which players broadcast or share their block coordinates,
 * ask another player for theirs, look a player up live or from the last stored location, and
 * convert between Overworld and Nether coordinates. onCommand dispatches on the first argument to
 * a handler, and each handler checks its own permission first. Location messages are built per
 * recipient by buildMessage and sent by sendLocationMessage, which adds waypoint lines for
 * recipients the compat manager reports as running Xaero's or JourneyMap. Each TP button is
 * recorded in tpOffers, and handleTp teleports only on an exact recorded match.
 */
package com.ixvato.commands;

import com.ixvato.IxvaToPlugin;
import com.ixvato.LocationStore;
import com.ixvato.compat.ModCompatManager;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class LocCommand implements CommandExecutor, TabCompleter {
    /**
     * handleTp rebuilds this same string from its parsed arguments, so a tpOffers lookup matches
     * only when x, y, z and world are identical, e.g. "/loc tp 10 64 -3 world".
     */
    private static final String TP_COMMAND = "/loc tp %d %d %d %s";
    private final ModCompatManager modCompat;
    private final LocationStore locationStore;
    // Each TP button's command, prefixed with its recipient's UUID: handleTp accepts only these.
    private final Set<String> tpOffers = ConcurrentHashMap.newKeySet();

    /**
     * The plugin argument is accepted but not stored.
     */
    public LocCommand(IxvaToPlugin plugin, ModCompatManager modCompat, LocationStore locationStore) {
        this.modCompat = modCompat;
        this.locationStore = locationStore;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get a plain reply, and every path returns true, so Bukkit
        // never prints the command's usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            player.sendMessage("§eUsage: /loc <broadcast|share <player>|get <player>|request <player>|convert>");
            return true;
        }

        // Matching ignores case. "tp" is handled here but is left out of the usage text and tab
        // completion because it is reached by clicking a TP button.
        switch (args[0].toLowerCase()) {
            case "broadcast" -> handleBroadcast(player);
            case "share"     -> handleShare(player, args);
            case "get"       -> handleGet(player, args);
            case "request"   -> handleRequest(player, args);
            case "tp"        -> handleTp(player, args);
            case "convert"   -> handleConvert(player, args);
            default          -> player.sendMessage("§eUnknown subcommand. Usage: /loc <broadcast|share <player>|get <player>|request <player>|convert>");
        }

        return true;
    }

    private void handleBroadcast(Player sender) {
        if (!sender.hasPermission("ixvato.broadcast")) {
            sender.sendMessage("§cYou don't have permission to broadcast your location.");
            return;
        }
        // Block coordinates are read once, so every recipient sees the same position; getBlockX
        // floors, so x = -0.5 becomes -1.
        Location loc = sender.getLocation();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        String world = loc.getWorld().getName();
        String name = sender.getName();
        // The sender is included, and each recipient gets a separately built message, so TP
        // buttons and mod lines depend on that recipient's permission and mods.
        for (Player recipient : Bukkit.getOnlinePlayers()) {
            sendLocationMessage(name, x, y, z, world, recipient, false);
        }
    }

    private void handleShare(Player sender, String[] args) {
        if (!sender.hasPermission("ixvato.share")) {
            sender.sendMessage("§cYou don't have permission to share your location.");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("§eUsage: /loc share <player>");
            return;
        }
        // getPlayerExact needs the whole name rather than a prefix, so a partial name is reported
        // as not online.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer '§f" + args[1] + "§c' is not online.");
            return;
        }
        if (target.equals(sender)) {
            sender.sendMessage("§cYou can't share your location with yourself!");
            return;
        }
        Location loc = sender.getLocation();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        String world = loc.getWorld().getName();
        // Passing true switches the prefix to the "shared their location with you" wording.
        sendLocationMessage(sender.getName(), x, y, z, world, target, true);
        sender.sendMessage("§aLocation shared with §f" + target.getName() + "§a!");
    }

    private void handleRequest(Player sender, String[] args) {
        if (!sender.hasPermission("ixvato.request")) {
            sender.sendMessage("§cYou don't have permission to request locations.");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("§eUsage: /loc request <player>");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer '§f" + args[1] + "§c' is not online.");
            return;
        }
        if (target.equals(sender)) {
            sender.sendMessage("§cYou can't request your own location.");
            return;
        }
        // The button runs /loc share as the target, so answering the request still requires the
        // target to hold ixvato.share.
        final Component request = Component.text(sender.getName(), NamedTextColor.GOLD)
                .append(Component.text(" wants to know your location ", NamedTextColor.YELLOW))
                .append(Component.text("[Click Here to Share Coordinates]", NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/loc share " + sender.getName()))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to share your location with " + sender.getName(), NamedTextColor.GRAY))));
        target.sendMessage(request);
        sender.sendMessage("§aLocation request sent to §f" + target.getName() + "§a.");
    }

    private void handleGet(Player sender, String[] args) {
        if (!sender.hasPermission("ixvato.get")) {
            sender.sendMessage("§cYou don't have permission to use this command. Try using §a/loc request <player> §cinstead.");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("§eUsage: /loc get <player>");
            return;
        }

        // Try live player first
        Player target = Bukkit.getPlayerExact(args[1]);
        // A live player takes priority over stored data, and the self check applies only when the
        // name matches an online player.
        if (target != null) {
            if (target.equals(sender)) {
                sender.sendMessage("§cYou can't look up your own location — try /loc broadcast.");
                return;
            }
            Location loc = target.getLocation();
            sendLocationMessage(target.getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), loc.getWorld().getName(), sender, false);
            return;
        }

        // Fallback to stored location
        locationStore.getByName(args[1]).ifPresentOrElse(stored -> {
            sendLocationMessage(stored.playerName(), stored.x(), stored.y(), stored.z(), stored.world(), sender, false);
            sender.sendMessage("§7(Last seen " + timeAgo(stored.timestamp()) + " — location may be outdated)");
        }, () -> sender.sendMessage("§cNo location data found for §f" + args[1] + "§c."));
    }

    private void handleTp(Player player, String[] args) {
        if (!canUseTp(player)) {
            player.sendMessage("§cYou don't have permission to teleport.");
            return;
        }
        // The tp subcommand is reached through the TP button from buildMessage, and only a button
        // this player was sent is accepted. Too few arguments, like non-integer ones below, end it with no message.
        if (args.length < 5) return;
        try {
            int x = Integer.parseInt(args[1]);
            int y = Integer.parseInt(args[2]);
            int z = Integer.parseInt(args[3]);
            String worldName = args[4];
            // This check runs before the offer lookup, because an offer made while the player was
            // in that world would otherwise still match after they changed worlds.
            if (!player.getWorld().getName().equals(worldName)) {
                player.sendMessage("§cYou can only teleport to locations in your current world.");
                return;
            }
            // The key is rebuilt from the parsed ints, so "007" and "7" both match an offer made
            // for 7. Offers stay in the set after use, so the same button can be clicked again.
            if (!tpOffers.contains(player.getUniqueId() + String.format(TP_COMMAND, x, y, z, worldName))) {
                player.sendMessage("§cYou can only teleport to locations shared with you.");
                return;
            }
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                player.sendMessage("§cWorld '§f" + worldName + "§c' not found.");
                return;
            }
            // Adding 0.5 centres the player on the block, and yaw and pitch are 0 because the new
            // Location is given none.
            player.teleport(new Location(world, x + 0.5, y, z + 0.5));
            player.sendMessage("§aTeleported to shared location.");
        } catch (NumberFormatException ignored) {}
    }

    private void handleConvert(Player sender, String[] args) {
        if (!sender.hasPermission("ixvato.convert")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return;
        }
        World world = sender.getWorld();
        // Only the NORMAL and NETHER environments are converted; the End and any other environment
        // stop at the next check.
        boolean inNether   = world.getEnvironment() == World.Environment.NETHER;
        boolean inOverworld = world.getEnvironment() == World.Environment.NORMAL;

        if (!inNether && !inOverworld) {
            sender.sendMessage("§c/loc convert only works in the Overworld or Nether.");
            return;
        }

        Location loc = sender.getLocation();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        int cx, cz;
        String targetDimLabel;
        World targetWorld;

        if (inOverworld) {
            // floorDiv keeps negative coordinates in the right block: x = -9 gives -2, where plain
            // division would give -1. Y is never scaled in either direction.
            cx = Math.floorDiv(x, 8);
            cz = Math.floorDiv(z, 8);
            targetDimLabel = "Nether";
            // Takes the first loaded world with that environment, or null if there is none;
            // buildConvertMessage then shows the lowercase label instead.
            targetWorld = getWorldByEnvironment(World.Environment.NETHER);
        } else {
            cx = x * 8;
            cz = z * 8;
            targetDimLabel = "Overworld";
            targetWorld = getWorldByEnvironment(World.Environment.NORMAL);
        }

        // Dispatch subcommands
        if (args.length >= 2) {
            switch (args[1].toLowerCase()) {
                case "broadcast" -> handleConvertBroadcast(sender, x, y, z, world, cx, cz, targetDimLabel, targetWorld);
                case "share"     -> handleConvertShare(sender, args, x, y, z, world, cx, cz, targetDimLabel, targetWorld);
                default          -> sender.sendMessage("§eUnknown convert subcommand. Usage: /loc convert [broadcast|share <player>]");
            }
            return;
        }

        // No subcommand — show info, clickable coords, and action buttons
        final Component msg = Component.text(targetDimLabel + " Coordinates: ", NamedTextColor.YELLOW)
                .append(Component.text("X: " + cx + ", Y: " + y + ", Z: " + cz, NamedTextColor.WHITE)
                        .clickEvent(ClickEvent.copyToClipboard(cx + ", " + y + ", " + cz))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to copy coordinates", NamedTextColor.GRAY))))
                .append(Component.text(" [Broadcast]", NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/loc convert broadcast"))
                        .hoverEvent(HoverEvent.showText(Component.text("Broadcast your location with " + targetDimLabel + " conversion", NamedTextColor.GRAY))))
                .append(Component.text(" [Share]", NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.suggestCommand("/loc convert share "))
                        .hoverEvent(HoverEvent.showText(Component.text("Share your location with a specific player", NamedTextColor.GRAY))));
        sender.sendMessage(msg);
    }

    private void handleConvertBroadcast(Player sender, int x, int y, int z, World world, int cx, int cz, String targetDimLabel, World targetWorld) {
        if (!sender.hasPermission("ixvato.broadcast")) {
            sender.sendMessage("§cYou don't have permission to broadcast your location.");
            return;
        }
        // Built once and sent to every online player, sender included; unlike handleBroadcast,
        // this path adds no TP button or mod waypoint lines.
        Component msg = buildConvertMessage(sender.getName(), x, y, z, world, cx, cz, targetDimLabel, targetWorld);
        for (Player recipient : Bukkit.getOnlinePlayers()) {
            recipient.sendMessage(msg);
        }
    }

    private void handleConvertShare(Player sender, String[] args, int x, int y, int z, World world, int cx, int cz, String targetDimLabel, World targetWorld) {
        if (!sender.hasPermission("ixvato.share")) {
            sender.sendMessage("§cYou don't have permission to share your location.");
            return;
        }
        // The player name is the third argument because args[1] holds "share".
        if (args.length < 3) {
            sender.sendMessage("§eUsage: /loc convert share <player>");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            sender.sendMessage("§cPlayer '§f" + args[2] + "§c' is not online.");
            return;
        }
        if (target.equals(sender)) {
            sender.sendMessage("§cYou can't share your location with yourself!");
            return;
        }
        Component msg = buildConvertMessage(sender.getName(), x, y, z, world, cx, cz, targetDimLabel, targetWorld);
        target.sendMessage(msg);
        sender.sendMessage("§aLocation shared with §f" + target.getName() + "§a!");
    }

    private Component buildConvertMessage(String senderName, int x, int y, int z, World world, int cx, int cz, String targetDimLabel, World targetWorld) {
        // When no world of the target environment is loaded, the label is shown in lowercase, e.g.
        // "nether".
        String targetWorldName = targetWorld != null ? targetWorld.getName() : targetDimLabel.toLowerCase();
        return Component.text(senderName, NamedTextColor.GOLD)
                .append(Component.text(" is at ", NamedTextColor.YELLOW))
                .append(Component.text("X: " + x + ", Y: " + y + ", Z: " + z, NamedTextColor.WHITE)
                        .clickEvent(ClickEvent.copyToClipboard(x + ", " + y + ", " + z))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to copy coordinates", NamedTextColor.GRAY))))
                .append(Component.text(" in ", NamedTextColor.YELLOW))
                .append(Component.text(world.getName(), NamedTextColor.WHITE))
                .append(Component.text(" - " + targetDimLabel + " Conversion: ", NamedTextColor.YELLOW))
                .append(Component.text("X: " + cx + ", Y: " + y + ", Z: " + cz, NamedTextColor.WHITE)
                        .clickEvent(ClickEvent.copyToClipboard(cx + ", " + y + ", " + cz))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to copy " + targetDimLabel + " coordinates", NamedTextColor.GRAY))))
                .append(Component.text(" in ", NamedTextColor.YELLOW))
                .append(Component.text(targetWorldName, NamedTextColor.WHITE));
    }

    /**
     * Builds one recipient's message. The TP button is added only when that recipient has
     * ixvato.tp and is in the named world at send time, and adding it records the offer that
     * handleTp later requires.
     */
    private Component buildMessage(String senderName, int x, int y, int z, String world, Player recipient, boolean isShare) {
        Component prefix = isShare
                ? Component.text(senderName, NamedTextColor.GOLD).append(Component.text(" shared their location with you: ", NamedTextColor.YELLOW))
                : Component.text(senderName, NamedTextColor.GOLD).append(Component.text(" is at ", NamedTextColor.YELLOW));

        Component coords = Component.text("X: " + x + ", Y: " + y + ", Z: " + z, NamedTextColor.WHITE)
                .clickEvent(ClickEvent.copyToClipboard(x + ", " + y + ", " + z))
                .hoverEvent(HoverEvent.showText(Component.text("Click to copy coordinates", NamedTextColor.GRAY)));

        Component base = prefix
                .append(coords)
                .append(Component.text(" in ", NamedTextColor.YELLOW))
                .append(Component.text(world, NamedTextColor.WHITE));

        if (canUseTp(recipient) && recipient.getWorld().getName().equals(world)) {
            String cmd = String.format(TP_COMMAND, x, y, z, world);
            // The recipient's UUID string followed directly by the command forms the key, so
            // another player cannot use this offer.
            tpOffers.add(recipient.getUniqueId() + cmd);
            base = base.append(Component.text(" [TP to " + senderName + "]", NamedTextColor.AQUA)
                    .clickEvent(ClickEvent.runCommand(cmd))
                    .hoverEvent(HoverEvent.showText(Component.text("Click to teleport to this location", NamedTextColor.GRAY))));
        }

        return base;
    }

    private void sendLocationMessage(String senderName, int x, int y, int z, String world, Player recipient, boolean isShare) {
        recipient.sendMessage(buildMessage(senderName, x, y, z, world, recipient, isShare));

        // Each mod line is a separate chat message after the main one, sent only when the compat
        // manager reports that mod for this recipient.
        if (modCompat.hasXaeros(recipient)) {
            // The waypoint initial is the first character of the name, uppercased.
            String initial = senderName.substring(0, 1).toUpperCase();
            String dimension = xaerosSetName(world);
            recipient.sendMessage(Component.text(String.format(
                    "xaero-waypoint:%s:%s:%d:%d:%d:6:false:0:%s",
                    senderName, initial, x, y, z, dimension)));
        }
        if (modCompat.hasJourneyMap(recipient)) {
            String journeyDim = worldToDimension(world);
            recipient.sendMessage(Component.text(String.format("[x:%d, y:%d, z:%d, dim:%s]", x, y, z, journeyDim), NamedTextColor.DARK_GRAY)
                    .decoration(TextDecoration.ITALIC, true));
        }
    }

    private boolean canUseTp(Player player) {
        return player.hasPermission("ixvato.tp");
    }

    private World getWorldByEnvironment(World.Environment env) {
        return Bukkit.getWorlds().stream()
                .filter(w -> w.getEnvironment() == env)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the Xaero's Minimap dimension set name for a given Bukkit world name.
     * Unknown world names fall back to the overworld.
     */
    private String xaerosSetName(String worldName) {
        // Matching ignores case, so "World_Nether" also maps to the nether set.
        return switch (worldName.toLowerCase()) {
            case "world_nether", "world_the_nether" -> "Internal-the_nether";
            case "world_the_end",  "world_end"      -> "Internal-the_end";
            default                                  -> "Internal-overworld";
        };
    }

    /**
     * Maps a Bukkit world name to the Minecraft dimension identifier JourneyMap expects.
     * Unknown world names fall back to the overworld.
     */
    private String worldToDimension(String worldName) {
        // Matching ignores case, so "DIM-1" also maps to the nether identifier.
        return switch (worldName.toLowerCase()) {
            case "world_nether", "dim-1" -> "minecraft:the_nether";
            case "world_the_end", "dim1" -> "minecraft:the_end";
            default                      -> "minecraft:overworld";
        };
    }

    /** Returns a human-readable "X ago" string from a Unix timestamp in milliseconds. */
    private String timeAgo(long timestamp) {
        // Division truncates: a diff of 5,400,000 ms is under a day, giving 5,400,000 / 3,600,000
        // = 1 hour(s) ago. A timestamp in the future gives a negative diff and reads "just now".
        long diff = System.currentTimeMillis() - timestamp;
        if (diff < 60_000)       return "just now";
        if (diff < 3_600_000)    return (diff / 60_000) + " minute(s) ago";
        if (diff < 86_400_000)   return (diff / 3_600_000) + " hour(s) ago";
        return (diff / 86_400_000) + " day(s) ago";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // args.length counts the word being typed, so 1 means the subcommand is being completed;
        // the full list is returned whatever has been typed so far.
        if (args.length == 1) {
            return List.of("broadcast", "share", "get", "request", "convert");
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("share") || sub.equals("get") || sub.equals("request")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> !name.equals(sender.getName()))
                        .toList();
            }
            if (sub.equals("convert")) {
                return List.of("broadcast", "share");
            }
        }
        // The sender's own name is left out, matching the self checks in the share handlers.
        if (args.length == 3 && args[0].equalsIgnoreCase("convert") && args[1].equalsIgnoreCase("share")) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> !name.equals(sender.getName()))
                    .toList();
        }
        return List.of();
    }
}
