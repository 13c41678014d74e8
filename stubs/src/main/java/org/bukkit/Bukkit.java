// Stand-in for the Paper API: only what the plugin calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

/** Static access to the one running stand-in server. */
public final class Bukkit {
    private static StandInServer server;
    private Bukkit() {}
    public static void setServer(StandInServer running) { server = running; }
    public static BukkitScheduler getScheduler() { return server; }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server; }
    public static AsyncScheduler getAsyncScheduler() { return server; }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    /** The stand-in keeps its whitelist in memory, so there is nothing to re-read. */
    public static void reloadWhitelist() {}
}
