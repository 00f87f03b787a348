// Stand-in for the Paper API's Event. Not the real server API.
package org.bukkit.event;

public abstract class Event {
}
