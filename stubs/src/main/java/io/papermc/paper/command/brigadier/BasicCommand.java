// Stand-in for the Paper API: only the members this plug-in calls.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Collections;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

public interface BasicCommand {
    void execute(CommandSourceStack commandSourceStack, String[] args);

    default Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        return Collections.emptyList();
    }

    default boolean canUse(CommandSender sender) {
        String permission = permission();
        return permission == null || sender.hasPermission(permission);
    }

    default @Nullable String permission() {
        return null;
    }
}
