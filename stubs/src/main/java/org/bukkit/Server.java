// Stand-in for the Paper API: only what the plugin calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server { PluginManager getPluginManager(); }
