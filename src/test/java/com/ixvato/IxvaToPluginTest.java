/*
 * Exercises the /loc command end to end by passing script lines to a StandInServer and checking
 * the messages each player received, in arrival order. Every test starts a fresh server on an
 * empty temporary folder, with Alice as an op in the overworld at -100 64 -20 and Bob as a non-op
 * at 5 70 5. The helpers run, received and last give access to each player's list. Component
 * messages arrive serialized as JSON, so those are checked by substring (click actions, colours),
 * while plain messages are compared exactly, colour codes included. Building a second server on
 * the same folder acts as a restart that reads back the saved locations file.
 */
package com.ixvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Drives the real plugin.yml and IxvaToPlugin through the stand-in server. */
class IxvaToPluginTest {
    /**
     * JUnit gives each test a new empty folder, so saved locations never carry over between tests;
     * the server puts the plugin's data folder inside it.
     */
    @TempDir
    File plugins;
    StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(plugins);
        // The seventh word "op" makes Alice an operator; Bob has no such word, so he holds only
        // the permissions that plugin.yml's defaults give to non-ops.
        run("join Alice world -100 64 -20 op", "join Bob world 5 70 5");
    }

    @Test
    void enableAndDisableAreLogged() throws Exception {
        List<String> logged = new ArrayList<>();
        // The plugin's logger is fetched by plugin.yml's name, so a handler on this named logger
        // sees its records.
        Logger logger = Logger.getLogger("IxvaTo");
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        logger.addHandler(handler);
        try {
            // The @BeforeEach server enabled before the handler was attached, so only this second
            // server's enable and its disable on "stop" are captured.
            new StandInServer(plugins).line("stop");
        } finally {
            // Removing the handler in finally keeps it off the shared named logger even when the
            // server fails.
            logger.removeHandler(handler);
        }
        assertEquals(List.of("IxvaTo enabled!", "IxvaTo disabled!"), logged);
    }

    @Test
    void broadcastReachesEveryoneWithTpButtonOnlyForTpPlayersInThatWorld() {
        // Carol is an op but in world_nether, and Bob is in the right world but not an op, so each
        // lacks one condition for the TP button.
        run("join Carol world_nether 0 64 0 op", "cmd Alice loc broadcast");
        for (String name : List.of("Alice", "Bob", "Carol")) {
            assertContains(last(name), "\"Alice\"", " is at ", "X: -100, Y: 64, Z: -20", "copy_to_clipboard", "\"world\"");
        }
        assertContains(last("Alice"), "[TP to Alice]", "/loc tp -100 64 -20 world");
        assertTrue(!last("Bob").contains("TP to") && !last("Carol").contains("TP to"));
    }

    @Test
    void shareTellsTheTargetAndConfirms() {
        run("cmd Bob loc share Alice");
        assertContains(last("Alice"), "\"Bob\"", " shared their location with you: ", "X: 5, Y: 70, Z: 5");
        assertEquals("§aLocation shared with §fAlice§a!", last("Bob"));
    }

    @Test
    void requestSendsAButtonThatSharesBack() {
        run("cmd Bob loc request Alice");
        assertContains(last("Alice"), " wants to know your location ", "\"run_command\",\"value\":\"/loc share Bob\"");
        assertEquals("§aLocation request sent to §fAlice§a.", last("Bob"));
    }

    @Test
    void playerArgumentsAreChecked() {
        // Bob's five commands each yield one reply, in order; "share bob" shows the self check
        // ignores case, and "convert share Nobody" goes through the same online check.
        run("cmd Bob loc share", "cmd Bob loc share Nobody", "cmd Bob loc share bob", "cmd Bob loc request Bob",
                "cmd Alice loc get Alice", "cmd Bob loc convert share Nobody");
        assertEquals(List.of("§eUsage: /loc share <player>", "§cPlayer '§fNobody§c' is not online.",
                "§cYou can't share your location with yourself!", "§cYou can't request your own location.",
                "§cPlayer '§fNobody§c' is not online."), received("Bob"));
        // Alice is an op, so she gets past the permission check and reaches the self check.
        assertEquals("§cYou can't look up your own location — try /loc broadcast.", last("Alice"));
    }

    @Test
    void getGivesLiveThenLastSeenLocationAndNeedsPermission() {
        run("cmd Alice loc get Bob");
        assertContains(last("Alice"), "\"Bob\"", "X: 5, Y: 70, Z: 5");
        run("quit Bob", "cmd Alice loc get bob");
        // Index 1 is the stored-location reply: index 0 is the live reply from the first get, and
        // the outdated note comes last.
        assertContains(received("Alice").get(1), "\"Bob\"", "X: 5, Y: 70, Z: 5", "/loc tp 5 70 5 world");
        assertEquals("§7(Last seen just now — location may be outdated)", last("Alice"));
        run("cmd Alice loc get Nobody");
        assertEquals("§cNo location data found for §fNobody§c.", last("Alice"));
        // Rejoining without "op" takes away the permission that get needs, which only ops hold by
        // default.
        run("join Bob world 0 0 0", "cmd Bob loc get Alice");
        assertEquals("§cYou don't have permission to use this command. Try using §a/loc request <player> §cinstead.",
                last("Bob"));
    }

    @Test
    void kickedPlayerIsFoundAfterARestart() throws Exception {
        // The kick fires the kick event and then the quit. The new server starts with no players,
        // so Alice must rejoin and has an empty list (hence get(0)), and "BOB" finds the record
        // read from disk.
        run("kick Bob");
        server = new StandInServer(plugins);
        run("join Alice world 0 0 0 op", "cmd Alice loc get BOB");
        assertContains(received("Alice").get(0), "\"Bob\"", "X: 5, Y: 70, Z: 5", "\"world\"");
    }

    @Test
    void tpGoesToTheBlockCentreOfALocationSharedInTheSameWorldOnly() {
        // Bob shares first because tp only accepts coordinates shared with Alice; block 5 70 5
        // lands at 5.5 on x and z.
        run("cmd Bob loc share Alice", "cmd Alice loc tp 5 70 5 world");
        assertEquals(5.5, server.player("Alice").getLocation().x());
        assertEquals(5.5, server.player("Alice").getLocation().z());
        assertEquals(70, server.player("Alice").getLocation().getBlockY());
        run("cmd Alice loc tp 10 65 -3 world", "cmd Alice loc tp 1 2 3 world_nether", "cmd Alice loc tp 1 2 3",
                "cmd Alice loc tp a 2 3 world", "cmd Bob loc tp 1 2 3 world");
        // subList(1, 4) holds the success from the first tp, then the refusals for the unshared
        // spot and the other world; x staying 5.5 shows no later attempt moved her.
        assertEquals(List.of("§aTeleported to shared location.", "§cYou can only teleport to locations shared with you.",
                "§cYou can only teleport to locations in your current world."), received("Alice").subList(1, 4));
        assertEquals(5.5, server.player("Alice").getLocation().x());
        assertEquals("§cYou don't have permission to teleport.", last("Bob"));
    }

    @Test
    void convertShowsNetherCoordinatesWithButtons() {
        run("cmd Alice loc convert");
        // X and Z are divided by 8 and floored: -100 / 8 = -12.5 gives -13, and -20 / 8 = -2.5
        // gives -3; Y stays 64.
        assertContains(last("Alice"), "Nether Coordinates: ", "X: -13, Y: 64, Z: -3",
                "\"run_command\",\"value\":\"/loc convert broadcast\"",
                "\"suggest_command\",\"value\":\"/loc convert share \"");
    }

    @Test
    void convertBroadcastAndShareCarryBothCoordinates() {
        run("cmd Alice loc convert broadcast");
        for (String name : List.of("Alice", "Bob")) {
            assertContains(last(name), "X: -100, Y: 64, Z: -20", " - Nether Conversion: ", "X: -13, Y: 64, Z: -3",
                    "\"world_nether\"");
        }
        run("cmd Alice loc convert share Bob");
        // Bob's two messages are the converted broadcast and this share, so a share sends him
        // exactly one message.
        assertEquals(2, received("Bob").size());
        assertContains(last("Bob"), " - Nether Conversion: ", "X: -13, Y: 64, Z: -3");
        assertEquals("§aLocation shared with §fBob§a!", last("Alice"));
    }

    @Test
    void convertRulesPerDimension() {
        run("join Carol world_nether 12 40 -3", "join Dave world_the_end 0 64 0",
                "cmd Carol loc convert", "cmd Dave loc convert", "cmd Carol loc convert nowhere");
        // Nether to overworld multiplies by 8: 12 gives 96 and -3 gives -24, with Y kept at 40.
        assertContains(received("Carol").get(0), "Overworld Coordinates: ", "X: 96, Y: 40, Z: -24");
        assertEquals("§c/loc convert only works in the Overworld or Nether.", last("Dave"));
        assertEquals("§eUnknown convert subcommand. Usage: /loc convert [broadcast|share <player>]", last("Carol"));
    }

    @Test
    void tabCompletesSubcommandsAndOtherPlayers() {
        // The subcommands come in a fixed order without tp, and player completions leave out the
        // sender.
        assertEquals(List.of("broadcast", "share", "get", "request", "convert"), server.tab("Alice", "loc "));
        assertEquals(List.of("Bob"), server.tab("Alice", "loc get "));
        assertEquals(List.of("broadcast", "share"), server.tab("Alice", "loc convert "));
        assertEquals(List.of("Alice"), server.tab("Bob", "loc convert share "));
        assertEquals(List.of(), server.tab("Bob", "loc tp "));
    }

    @Test
    void mapModsGetTheirWaypointLinesUntilTheyQuit() {
        // Dave's channel belongs to no map mod, so he gets only the chat broadcast; Bob gets a
        // plain waypoint string and Carol a grey italic line.
        run("join Carol world 0 0 0", "join Dave world 0 0 0", "channel Bob xaeroworldmap:main",
                "channel Carol journeymap:common", "channel Dave minecraft:brand", "cmd Alice loc broadcast");
        assertEquals("\"xaero-waypoint:Alice:A:-100:64:-20:6:false:0:Internal-overworld\"", last("Bob"));
        assertContains(last("Carol"), "[x:-100, y:64, z:-20, dim:minecraft:overworld]", "dark_gray", "\"italic\":true");
        assertEquals(1, received("Dave").size());
        // The rejoined Bob is a new object with an empty list and no channel, so he gets the
        // broadcast alone.
        run("quit Bob", "join Bob world 0 0 0", "cmd Alice loc broadcast");
        assertEquals(1, received("Bob").size());
    }

    @Test
    void onlyPlayersAndKnownSubcommandsAreTaken() {
        // The console is a Sender but not a Player, so the command turns it away; a bare "loc" and
        // an unknown word each get a usage line.
        run("cmd console loc broadcast", "cmd Bob loc", "cmd Bob loc dance");
        assertEquals(List.of("Only players can use this command."), server.console.received);
        assertEquals(List.of("§eUsage: /loc <broadcast|share <player>|get <player>|request <player>|convert>",
                "§eUnknown subcommand. Usage: /loc <broadcast|share <player>|get <player>|request <player>|convert>"),
                received("Bob"));
    }

    private void run(String... lines) {
        for (String line : lines) server.line(line);
    }

    private List<String> received(String name) {
        return server.player(name).received;
    }

    private String last(String name) {
        List<String> received = received(name);
        // Fails with an index error if the player has received nothing.
        return received.get(received.size() - 1);
    }

    private static void assertContains(String message, String... parts) {
        // The supplier builds the failure text only when a part is missing.
        for (String part : parts) assertTrue(message.contains(part), () -> message + " lacks " + part);
    }
}
