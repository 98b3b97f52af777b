// Stand-in for the Paper API: only the members this plug-in calls.
package com.destroystokyo.paper.profile;

public interface PlayerProfile {
}
