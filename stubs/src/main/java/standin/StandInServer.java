// Stand-in server: does the host's part for IxvaTo and no more, since no Paper server can be had here.
// It loads the plug-in named in plugin.yml, fires its events and runs its command for players that
// it reads, one line at a time, from standard input (see README.md). Not a Minecraft server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
    private final List<World> worlds = List.of(
            new StandInWorld("world", World.Environment.NORMAL),
            new StandInWorld("world_nether", World.Environment.NETHER),
            new StandInWorld("world_the_end", World.Environment.THE_END));
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    public final Sender console = new Sender("console", true);
    private final JavaPlugin plugin;

    /** Loads and enables the plug-in, with its data folder in pluginsFolder. */
    @SuppressWarnings("unchecked")
    public StandInServer(File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        ((Map<String, Object>) description.get("commands")).keySet()
                .forEach(name -> commands.put(name, new PluginCommand()));
        ((Map<String, Map<String, Object>>) description.get("permissions"))
                .forEach((name, permission) -> permissionDefaults.put(name, String.valueOf(permission.get("default"))));
        Bukkit.setServer(this);
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), commands);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                server.line(line);
            } catch (RuntimeException e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
        }
        server.line("stop");
    }

    /** Runs one line of input, as README.md lists them. */
    public void line(String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join" -> players.put(words[1].toLowerCase(), new StandInPlayer(words[1],
                    words.length > 6 && words[6].equals("op"), new Location(getWorld(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]))));
            case "channel" -> fire(new PlayerRegisterChannelEvent(player(words[1]), words[2]));
            case "cmd" -> {
                String[] commandLine = line.split(" ", 3)[2].split(" ", -1);
                PluginCommand command = commands.get(commandLine[0]);
                command.getExecutor().onCommand(sender(words[1]), command, commandLine[0],
                        Arrays.copyOfRange(commandLine, 1, commandLine.length));
            }
            case "tab" -> System.out.println("[" + words[1] + "] " + tab(words[1], line.split(" ", 3)[2]));
            case "kick" -> {
                fire(new PlayerKickEvent(player(words[1])));
                quit(player(words[1]));
            }
            case "quit" -> quit(player(words[1]));
            case "stop" -> plugin.onDisable();
            default -> System.out.println("Unknown line: " + line);
        }
    }

    /** The completions that the sender is offered for a partial command line. */
    public List<String> tab(String senderName, String partial) {
        String[] words = partial.split(" ", -1);
        PluginCommand command = commands.get(words[0]);
        return command.getTabCompleter().onTabComplete(sender(senderName), command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    public StandInPlayer player(String name) {
        return players.get(name.toLowerCase());
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? console : player(name);
    }

    private void quit(StandInPlayer player) {
        fire(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase());
    }

    private void fire(Event event) {
        for (Listener listener : listeners) {
            // Only methods declared on the listener's own class are scanned, and each match runs
            // in declaration order; Bukkit also takes inherited public handlers and orders the
            // calls by EventPriority.
            for (Method method : listener.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(EventHandler.class)
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public Player getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return worlds;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored; Bukkit's PluginManager refuses registration from a
        // plugin that is not enabled and files each handler under its plugin.
        listeners.add(listener);
    }

    record StandInWorld(String getName, Environment getEnvironment) implements World {
    }

    /** Prints each message it receives as [name] message, and keeps it. */
    public class Sender implements CommandSender {
        public final List<String> received = new ArrayList<>();
        private final String name;
        private final boolean op;

        Sender(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public void sendMessage(String message) {
            received.add(message);
            System.out.println("[" + name + "] " + message);
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(GsonComponentSerializer.gson().serialize(message));
        }

        @Override
        public String getName() {
            return name;
        }

        /** Granted as plugin.yml's default says; an undeclared permission only to ops. */
        @Override
        public boolean hasPermission(String permission) {
            // Only the exact words true, false and "not op" are matched; Bukkit also accepts
            // spellings such as notop, !op or TRUE, which here fall to the op-only default.
            return switch (permissionDefaults.getOrDefault(permission, "op")) {
                case "true" -> true;
                case "false" -> false;
                case "not op" -> !op;
                default -> op;
            };
        }
    }

    public class StandInPlayer extends Sender implements Player {
        private final UUID uniqueId;
        private Location location;

        StandInPlayer(String name, boolean op, Location location) {
            super(name, op);
            // An offline-mode server derives the id from the name, so it stays the same on rejoin.
            this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.location = location;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }

        @Override
        public UUID getUniqueId() {
            return uniqueId;
        }

        @Override
        public boolean teleport(Location location) {
            // This always moves the player and returns true, whereas Bukkit's teleport can be
            // refused and return false.
            this.location = location;
            return true;
        }
    }
}
