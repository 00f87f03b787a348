// Stand-in for the Paper API's Command. Not the real server API.
package org.bukkit.command;

public abstract class Command {
}
