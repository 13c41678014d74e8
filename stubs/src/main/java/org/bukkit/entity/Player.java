// Stand-in for the Paper API: only what the plugin calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.audience.Audience;

import org.bukkit.OfflinePlayer;

public interface Player extends OfflinePlayer, Audience { InetSocketAddress getAddress(); }
