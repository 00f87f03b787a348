/*
 * Sets up the plugin on enable by creating one mod-compat tracker and one location store, and
 * hands both to the /loc command as its executor and tab completer. Channel registrations feed the
 * tracker, so later location messages can add mod-specific lines. Quits and kicks save the
 * player's last location in the store, and quits also drop the player from the tracker.
 */
package com.ixvato;

import com.ixvato.commands.LocCommand;
import com.ixvato.compat.ModCompatManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class IxvaToPlugin extends JavaPlugin {

    private ModCompatManager modCompatManager;
    private LocationStore locationStore;

    @Override
    public void onEnable() {
        getLogger().info("IxvaTo enabled!");
        // Both objects are created before the listener and command are registered, because the
        // anonymous listener and LocCommand read them when events and commands arrive.
        modCompatManager = new ModCompatManager();
        locationStore = new LocationStore(this);

        // Register channel, quit and kick listeners
        getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onChannelRegister(PlayerRegisterChannelEvent event) {
                modCompatManager.registerChannel(event.getPlayer(), event.getChannel());
            }
            @EventHandler
            public void onPlayerQuit(PlayerQuitEvent event) {
                locationStore.update(event.getPlayer());
                modCompatManager.removePlayer(event.getPlayer().getUniqueId());
            }
            @EventHandler
            public void onPlayerKick(PlayerKickEvent event) {
                locationStore.update(event.getPlayer());
            }
        }, this);

        // Register command
        LocCommand locCommand = new LocCommand(this, modCompatManager, locationStore);
        // getCommand returns null when "loc" is not declared in the plugin descriptor, so this
        // chained call would then throw during enable.
        getCommand("loc").setExecutor(locCommand);
        getCommand("loc").setTabCompleter(locCommand);
    }

    @Override
    public void onDisable() {
        getLogger().info("IxvaTo disabled!");
    }
}
