// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.persistence;

/** Only a type here: the stand-in stores values as they are given. */
public interface PersistentDataType<P, C> {
}
