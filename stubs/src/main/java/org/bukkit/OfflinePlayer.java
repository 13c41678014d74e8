// Stand-in for the Paper API: only what the plugin calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isWhitelisted();
    void setWhitelisted(boolean value);
}
