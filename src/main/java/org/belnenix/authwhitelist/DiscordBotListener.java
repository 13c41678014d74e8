/*
 * Discord side of verification. Once the bot is ready it registers a /verify command for the
 * configured guild, and each /verify call looks up the code in the plugin's shared code map. After
 * checking expiry and that neither the Discord account nor the player name is bound elsewhere, it
 * defers the reply. It then moves to the server thread to store the link, whitelist the name and,
 * in offline mode, unfreeze the online player. The deferred hook carries the final answer.
 */
package org.belnenix.authwhitelist;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class DiscordBotListener extends ListenerAdapter {
    private final BelneNix plugin;
    public DiscordBotListener(BelneNix plugin) { this.plugin = plugin; }

    @Override
    public void onReady(@NotNull ReadyEvent event) {
        // Commands are registered only for this guild, so /verify is offered nowhere else.
        String guildId = plugin.getConfig().getString("discord.guild-id");
        if (guildId == null || guildId.isEmpty()) { plugin.getLogger().warning(plugin.getSysMsg("guild_missing")); return; }

        Guild guild = event.getJDA().getGuildById(guildId);
        if (guild != null) {
            // updateCommands replaces the guild's command list with just this one; queue is
            // asynchronous, so the log line below does not confirm success.
            guild.updateCommands().addCommands(
                    Commands.slash("verify", "Verify Minecraft Account").addOption(OptionType.STRING, "code", "Code from game", true)
            ).queue();
            plugin.getLogger().info(plugin.getSysMsg("commands_reg") + guild.getName());
        } else {
            plugin.getLogger().severe(plugin.getSysMsg("guild_not_found"));
        }
    }

    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        if (!event.getName().equals("verify")) return;
        // Uppercased because codes are built from uppercase letters and digits, so typing ab12c
        // matches AB12C.
        String code = event.getOption("code").getAsString().toUpperCase();
        String discordId = event.getUser().getId();

        CodeEntry entry = plugin.activeCodes.get(code);
        if (entry != null && plugin.isCodeExpired(entry.createdAt())) {
            // The two-argument remove deletes the code only while it still maps to this same
            // entry, so a fresh entry stored under the same key is kept.
            plugin.activeCodes.remove(code, entry);
            entry = null;
        }
        if (entry == null) { event.reply(plugin.getConfig().getString("messages.discord.invalid-code")).setEphemeral(true).queue(); return; }

        String playerName = entry.playerName();
        String alreadyLinkedTo = plugin.getPlayerByDiscordId(discordId);
        // One Discord account may link only one player name, and a linked name only its own account.
        // Re-linking the same name is allowed, ignoring case.
        if (alreadyLinkedTo != null && !alreadyLinkedTo.equalsIgnoreCase(playerName)) {
            String msg = plugin.getConfig().getString("messages.discord.discord-already-used").replace("%player%", alreadyLinkedTo);
            event.reply(msg).setEphemeral(true).queue();
            return;
        }
        String linkedDiscord = plugin.getLinkedDiscord(playerName);
        // A name already bound to another Discord account gets the same invalid-code reply, not a
        // separate message.
        if (linkedDiscord != null && !linkedDiscord.equals(discordId)) { event.reply(plugin.getConfig().getString("messages.discord.invalid-code")).setEphemeral(true).queue(); return; }

        // Deferring acknowledges the interaction now because the rest runs later on the server
        // thread; the answers then go through the hook.
        event.deferReply().queue();

        plugin.runGlobalTask(() -> {
            String authMode = plugin.getConfig().getString("settings.auth-mode", "ONLINE");

            if (authMode.equalsIgnoreCase("ONLINE")) {
                // In online mode the player was refused at pre-login and is not connected, so a
                // fixed marker is stored in place of an IP.
                plugin.saveData(playerName, discordId, "mojang-verified");
                Bukkit.getOfflinePlayer(playerName).setWhitelisted(true);
                Bukkit.reloadWhitelist();
                plugin.activeCodes.remove(code);
                event.getHook().sendMessage(plugin.getConfig().getString("messages.discord.verify-success").replace("%player%", playerName)).queue();
            } else {
                Player onlinePlayer = Bukkit.getPlayerExact(playerName);
                if (onlinePlayer != null) {
                    // The IP is taken from the live connection so that onJoin can compare it on
                    // later logins.
                    String ip = onlinePlayer.getAddress().getAddress().getHostAddress();
                    plugin.saveData(playerName, discordId, ip);
                    plugin.activeCodes.remove(code);
                    Bukkit.getOfflinePlayer(playerName).setWhitelisted(true);
                    Bukkit.reloadWhitelist();
                    plugin.frozenPlayers.remove(onlinePlayer.getUniqueId());

                    onlinePlayer.sendMessage(plugin.getFormattedMessage("messages.in-game.verify-success"));
                    event.getHook().sendMessage(plugin.getConfig().getString("messages.discord.verify-success").replace("%player%", playerName)).queue();
                } else {
                    // The code stays in the map here, so the same code can be used again until it
                    // expires.
                    event.getHook().sendMessage(plugin.getConfig().getString("messages.discord.player-offline")).queue();
                }
            }
        });
    }
}
