// Stand-in for the Paper API: only what the plugin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent { public PlayerQuitEvent(Player player) { super(player); } }
