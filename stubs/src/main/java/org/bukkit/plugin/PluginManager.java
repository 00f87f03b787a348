// Stand-in for the Paper API's PluginManager: only what IxvaTo calls. Not the real server API.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
}
