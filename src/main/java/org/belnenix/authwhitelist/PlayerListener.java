/*
 * Enforces verification in game, in one of two modes read from settings.auth-mode. In online mode,
 * players not on the whitelist are refused at pre-login and shown a fresh code to use in Discord.
 * In offline mode, players without a link, or joining from an IP other than the stored one, are
 * added to the plugin's frozen set, and an IP change also sends the linked account a Discord DM.
 * While frozen, movement, chat, interaction, block changes and every command except /getcode are
 * cancelled. A player leaves the set through the Discord listener or by quitting.
 */
package org.belnenix.authwhitelist;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {
    private final BelneNix plugin;

    public PlayerListener(BelneNix plugin) { this.plugin = plugin; }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Runs on an async thread before the player exists, so only the name and UUID are
        // available.
        if (!plugin.getConfig().getString("settings.auth-mode", "ONLINE").equalsIgnoreCase("ONLINE")) return;

        if (!Bukkit.getOfflinePlayer(event.getName()).isWhitelisted()) {
            // No cooldown here: every refused login attempt issues a new code.
            String code = plugin.generateCode(event.getName(), event.getUniqueId(), false);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, plugin.getFormattedMessage("messages.in-game.kick-online", "%code%", code));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Only the value OFFLINE, in any case, enables these checks; any other value leaves
        // joining players unchecked here.
        if (!plugin.getConfig().getString("settings.auth-mode").equalsIgnoreCase("OFFLINE")) return;

        Player player = event.getPlayer();
        String playerName = player.getName();
        InetSocketAddress address = player.getAddress();
        // When the address is unavailable, a fixed fallback string takes its place and goes
        // through the same IP comparison.
        String currentIp = address != null ? address.getAddress().getHostAddress() : "неизвестно";
        String linkedDiscord = plugin.getLinkedDiscord(playerName);
        String linkedIp = plugin.getLinkedIp(playerName);

        if (linkedDiscord == null) {
            plugin.frozenPlayers.add(player.getUniqueId());
            player.sendMessage(plugin.getFormattedMessage("messages.in-game.not-registered"));
            return;
        }

        // A stored link used from another address freezes the player until they verify again with
        // /getcode and /verify.
        if (!currentIp.equals(linkedIp)) {
            plugin.frozenPlayers.add(player.getUniqueId());
            player.sendMessage(Component.text(plugin.getMessage("messages.in-game.new-ip")));

            // With no running bot the player is still frozen, but no DM is sent.
            if (plugin.getJda() != null) {
                // Three chained async calls: fetch the user, open the DM channel, then send; a
                // failed user lookup and the send result are only logged.
                plugin.getJda().retrieveUserById(linkedDiscord).queue(discordUser -> {
                    discordUser.openPrivateChannel().queue(channel -> {

                        String alertMsg = plugin.getMessage("messages.discord.dm-alert")
                                .replace("%player%", playerName)
                                .replace("%ip%", currentIp);

                        channel.sendMessage(alertMsg).queue(
                                success -> plugin.getLogger().info(plugin.getSysMsg("dm_success") + playerName),
                                error -> plugin.getLogger().warning(plugin.getSysMsg("dm_fail") + playerName)
                        );
                    });
                }, error -> plugin.getLogger().warning(plugin.getSysMsg("user_not_found") + playerName));
            }
        } else {
            player.sendMessage(Component.text(plugin.getMessage("messages.in-game.auth-success")));
        }
    }

    /**
     * Freeze state is not persisted; the next join runs onJoin again.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { plugin.frozenPlayers.remove(event.getPlayer().getUniqueId()); }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (plugin.frozenPlayers.contains(player.getUniqueId())) {
            // Any command starting with /getcode, in any case, is accepted; it is cancelled so the
            // server does not also process it.
            if (event.getMessage().toLowerCase().startsWith("/getcode")) {
                event.setCancelled(true);

                // The cooldown is enforced here, unlike at pre-login, so a repeated /getcode
                // within the configured seconds reports the time left.
                String result = plugin.generateCode(player.getName(), player.getUniqueId(), true);
                if (result.startsWith("COOLDOWN:")) {
                    // For COOLDOWN:18 the second part is 18, the seconds remaining.
                    String timeLeft = result.split(":")[1];
                    player.sendMessage(plugin.getFormattedMessage("messages.in-game.cooldown", "%time%", timeLeft));
                } else {
                    player.sendMessage(plugin.getFormattedMessage("messages.in-game.getcode-success", "%code%", result));
                }
            } else {
                event.setCancelled(true);
                player.sendMessage(plugin.getFormattedMessage("messages.in-game.action-blocked"));
            }
        }
    }

    /**
     * Only X or Z changes are cancelled, so a frozen player can still turn their head and change
     * height.
     */
    @EventHandler public void onMove(PlayerMoveEvent e) { if (plugin.frozenPlayers.contains(e.getPlayer().getUniqueId()) && (e.getFrom().getX() != e.getTo().getX() || e.getFrom().getZ() != e.getTo().getZ())) e.setCancelled(true); }
    /**
     * Chat events arrive off the main thread, which the concurrent frozen set supports.
     */
    @EventHandler public void onChat(AsyncChatEvent e) { if (plugin.frozenPlayers.contains(e.getPlayer().getUniqueId())) e.setCancelled(true); }
    @EventHandler public void onInteract(PlayerInteractEvent e) { if (plugin.frozenPlayers.contains(e.getPlayer().getUniqueId())) e.setCancelled(true); }
    @EventHandler public void onBlockBreak(BlockBreakEvent e) { if (plugin.frozenPlayers.contains(e.getPlayer().getUniqueId())) e.setCancelled(true); }
    @EventHandler public void onBlockPlace(BlockPlaceEvent e) { if (plugin.frozenPlayers.contains(e.getPlayer().getUniqueId())) e.setCancelled(true); }
}
