// Stand-in for the Paper API's Listener. Not the real server API.
package org.bukkit.event;

public interface Listener {
}
