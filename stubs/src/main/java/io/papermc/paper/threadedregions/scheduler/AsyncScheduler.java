// Stand-in for the Paper API: only what the plugin calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface AsyncScheduler { ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task); }
