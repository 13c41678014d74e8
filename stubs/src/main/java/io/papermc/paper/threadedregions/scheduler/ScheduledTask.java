// Stand-in for the Paper API: only what the plugin calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {}
