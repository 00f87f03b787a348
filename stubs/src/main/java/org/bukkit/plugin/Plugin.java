// Stand-in for the Paper API's Plugin. Not the real server API.
package org.bukkit.plugin;

public interface Plugin {
}
