// Stand-in for the Paper API: only the members this plug-in calls.
package com.destroystokyo.paper.profile;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface PlayerProfile {
    @Nullable String getName();
    @Nullable UUID getId();
}
