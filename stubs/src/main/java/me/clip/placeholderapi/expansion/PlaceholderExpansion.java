// Stand-in for PlaceholderAPI: only the members this plug-in calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderHook;

public abstract class PlaceholderExpansion extends PlaceholderHook {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    public boolean canRegister() { return true; }

    public boolean register() { return canRegister() && PlaceholderAPI.registerExpansion(this); }
}
