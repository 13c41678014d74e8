/*
 * Immutable pairing of a code's player name and issue time in milliseconds.
 */
package org.belnenix.authwhitelist;

public record CodeEntry(String playerName, long createdAt) {}
