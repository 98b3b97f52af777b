// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
