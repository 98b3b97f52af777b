// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

record Profile(@Nullable UUID id, @Nullable String name) implements PlayerProfile {
}
