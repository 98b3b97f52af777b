// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

/** The console: every permission; messages are printed as chat lines to CONSOLE. */
record ConsoleSender(StandinServer server) implements ConsoleCommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        server.chat(getName(), message);
    }
}
