// Stand-in for the Paper API: only what the plugin calls.
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public class AsyncPlayerPreLoginEvent {
    public enum Result { KICK_WHITELIST }
    private final String name;
    private final UUID uniqueId;
    private Component kickMessage;
    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) { this.name = name; this.uniqueId = uniqueId; }
    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    /** The message of a refused login, or null while the login is allowed. */
    public Component kickMessage() { return kickMessage; }
    public void disallow(Result result, Component message) { kickMessage = message; }
}
