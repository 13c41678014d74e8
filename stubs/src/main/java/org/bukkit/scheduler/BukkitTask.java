// Stand-in for the Paper API: only what the plugin calls.
package org.bukkit.scheduler;

public interface BukkitTask {}
