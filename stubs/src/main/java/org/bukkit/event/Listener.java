// Stand-in for the Paper API: only what the plugin calls.
package org.bukkit.event;

public interface Listener {}
