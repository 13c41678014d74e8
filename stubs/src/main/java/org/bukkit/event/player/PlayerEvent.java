// Stand-in for the Paper API: only what the plugin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** One base for the player events here, all of which the stand-in lets a listener cancel. */
public class PlayerEvent {
    private final Player player;
    private boolean cancelled;
    public PlayerEvent(Player player) { this.player = player; }
    public final Player getPlayer() { return player; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
