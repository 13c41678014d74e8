/*
 * Central plugin object that both listeners share. On enable it loads config.yml and a data.yml of
 * player links, detects Folia, starts the Discord bot on an async task and registers the in-game
 * listener. It holds the shared state: verification codes mapped to a player name, the set of
 * frozen player UUIDs and the time of each player's last code request. Codes come from
 * generateCode and are checked by the Discord listener through isCodeExpired. A successful check
 * ends in saveData and whitelisting. Scheduling goes through runGlobalTask and runAsyncTask, so
 * the same calls work on Folia and Paper.
 */
package org.belnenix.authwhitelist;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class BelneNix extends JavaPlugin {

    private JDA jda;
    /**
     * Set once in onEnable, before any task is scheduled; it chooses which scheduler runGlobalTask
     * and runAsyncTask use.
     */
    private boolean isFolia = false;
    private String lang = "ru"; // Язык системных сообщений по умолчанию

    /**
     * Read and written from async pre-login, main-thread commands and Discord callbacks, so this
     * map and the frozen set below are concurrent.
     */
    public final Map<String, CodeEntry> activeCodes = new ConcurrentHashMap<>();
    public final Set<UUID> frozenPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Last code request time in milliseconds per player UUID; it is only consulted when
     * generateCode is asked to check the cooldown.
     */
    private final Map<UUID, Long> requestCooldowns = new ConcurrentHashMap<>();
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private File dataFile;
    private FileConfiguration dataConfig;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Runs before the bot and listeners below are started, so the data file is ready before
        // anything reads or writes links.
        loadDataFile();
        lang = getConfig().getString("settings.language", "ru").toLowerCase();

        try {
            // Folia is recognised by the presence of its regionized server class; on a plain Paper
            // server the lookup throws and the flag stays false.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            isFolia = true;
            getLogger().info(getSysMsg("folia_detected"));
        } catch (ClassNotFoundException ignored) {
            getLogger().info(getSysMsg("paper_detected"));
        }

        String token = getConfig().getString("discord.token");
        // A fixed sentinel value is treated the same as an empty token, and the bot is not
        // started.
        if (token == null || token.isEmpty() || token.equals("ВАШ_ТОКЕН_БОТА_ЗДЕСЬ")) {
            getLogger().warning(getSysMsg("token_missing"));
        } else {
            runAsyncTask(() -> {
                try {
                    // awaitReady blocks until the bot is connected, so it runs off the enable
                    // thread; jda stays null until then, and callers must check getJda for null.
                    jda = JDABuilder.createLight(token).addEventListeners(new DiscordBotListener(this)).build().awaitReady();
                    getLogger().info(getSysMsg("bot_started"));
                } catch (Exception e) {
                    getLogger().severe(getSysMsg("bot_error") + e.getMessage());
                }
            });
        }
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
    }

    /**
     * jda is null when no token was configured or when the login failed.
     */
    @Override public void onDisable() { if (jda != null) jda.shutdown(); }

    // База сообщений консоли
    public String getSysMsg(String key) {
        // Only "ru" gives Russian; any other language value yields the English text, and unknown
        // keys return a marker string instead of throwing.
        boolean ru = lang.equals("ru");
        return switch (key) {
            case "folia_detected" -> ru ? "Folia сервер" : "Folia server";
            case "paper_detected" -> ru ? "Paper сервер." : "Paper server.";
            case "bot_started" -> ru ? "Discord-бот успешно запущен!" : "Discord bot started successfully!";
            case "bot_error" -> ru ? "Ошибка при запуске бота: " : "Error starting bot: ";
            case "token_missing" -> ru ? "Токен бота не указан в config.yml!" : "Bot token is missing in config.yml!";
            case "guild_missing" -> ru ? "ID сервера (guild-id) не указан в конфиге!" : "Guild-id is missing in config.yml!";
            case "guild_not_found" -> ru ? "Бот не нашел сервер с указанным ID. Проверьте ID и пригласите бота!" : "Bot could not find guild with provided ID. Check ID and invite the bot!";
            case "commands_reg" -> ru ? "Слэш-команды зарегистрированы для: " : "Slash commands registered for: ";
            case "dm_success" -> ru ? "Отправлено предупреждение в ЛС игроку " : "Sent DM alert to player ";
            case "dm_fail" -> ru ? "Не удалось отправить ЛС игроку (возможно, закрыта личка): " : "Failed to send DM to (DMs might be closed): ";
            case "user_not_found" -> ru ? "Пользователь Discord не найден для: " : "Discord user not found for: ";
            default -> "Unknown key: " + key;
        };
    }

    public String getMessage(String path) {
        String msg = getConfig().getString(path);
        // Converts legacy & colour codes to section signs; a missing path returns a visible
        // placeholder rather than null.
        return msg != null ? msg.replace("&", "§") : "Missing text: " + path;
    }

    public JDA getJda() { return jda; }

    private void loadDataFile() {
        dataFile = new File(getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            // A failed create is only printed, and loading still goes ahead below.
            try { dataFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Names are lowercased, so links ignore case, and the whole file is rewritten on each save;
     * synchronized keeps this writer and the lookups from overlapping on dataConfig.
     */
    public synchronized void saveData(String playerName, String discordId, String ip) {
        dataConfig.set("users." + playerName.toLowerCase() + ".discord", discordId);
        dataConfig.set("users." + playerName.toLowerCase() + ".ip", ip);
        try { dataConfig.save(dataFile); } catch (IOException e) { e.printStackTrace(); }
    }

    public synchronized String getLinkedDiscord(String playerName) { return dataConfig.getString("users." + playerName.toLowerCase() + ".discord"); }
    public synchronized String getLinkedIp(String playerName) { return dataConfig.getString("users." + playerName.toLowerCase() + ".ip"); }

    public String generateCode(String name, UUID uuid, boolean checkCooldown) {
        long now = System.currentTimeMillis();
        if (checkCooldown) {
            // Example: with a cooldown of 30 and a last request 12 s ago, secondsPassed is 12 and
            // the result is COOLDOWN:18; integer division truncates, so 29.9 s counts as 29.
            int cooldownSec = getConfig().getInt("settings.request-cooldown-seconds", 30);
            if (requestCooldowns.containsKey(uuid)) {
                long lastRequest = requestCooldowns.get(uuid);
                long secondsPassed = (now - lastRequest) / 1000;
                // Callers detect the cooldown by this prefix instead of a code, and the stored
                // request time is not refreshed in this case.
                if (secondsPassed < cooldownSec) return "COOLDOWN:" + (cooldownSec - secondsPassed);
            }
        }
        // With 36 symbols and 5 characters there are 36^5 = 60,466,176 codes. If an equal code is
        // still active, put replaces its entry. Expired codes are dropped first.
        String code = randomCode(5);
        activeCodes.values().removeIf(entry -> isCodeExpired(entry.createdAt()));
        // Entries are keyed by code, so a player can hold several live codes at once; a new
        // request adds an entry rather than replacing the player's previous one.
        activeCodes.put(code, new CodeEntry(name, now));
        // Recorded even when checkCooldown is false, so a pre-login code also starts the cooldown
        // for a later /getcode.
        requestCooldowns.put(uuid, now);
        return code;
    }

    private static String randomCode(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        }
        return sb.toString();
    }

    public boolean isCodeExpired(long createdAt) {
        // The minutes setting is read on every call; 5 minutes gives a limit of 300000 ms, and a
        // code counts as expired only once strictly more than that has passed.
        return System.currentTimeMillis() - createdAt > (getConfig().getInt("settings.code-expiration-minutes", 5) * 60L * 1000L);
    }

    public Component getFormattedMessage(String path, String... replacements) {
        String raw = getConfig().getString(path, "Missing path: " + path);
        // %url% is always substituted before the caller's pairs, with an empty string when no
        // invite URL is configured.
        raw = raw.replace("%url%", getConfig().getString("settings.discord-invite-url", ""));
        // replacements are read as placeholder and value pairs: ("%code%", "AB12C") replaces every
        // %code% with AB12C.
        for (int i = 0; i < replacements.length; i += 2) {
            raw = raw.replace(replacements[i], replacements[i+1]);
        }
        // The text is parsed as MiniMessage, unlike getMessage, which uses legacy & codes.
        return MiniMessage.miniMessage().deserialize(raw);
    }

    public synchronized String getPlayerByDiscordId(String discordId) {
        ConfigurationSection users = dataConfig.getConfigurationSection("users");
        if (users == null) return null;
        // Linear scan over all top-level user keys; the first match wins, and the name returned is
        // the lowercased key.
        for (String mcName : users.getKeys(false)) {
            if (discordId.equals(users.getString(mcName + ".discord"))) return mcName;
        }
        return null;
    }

    public void runGlobalTask(Runnable task) {
        // On Folia the task runs on the global region thread, elsewhere on the main server thread.
        if (isFolia) Bukkit.getGlobalRegionScheduler().execute(this, task);
        else Bukkit.getScheduler().runTask(this, task);
    }

    public void runAsyncTask(Runnable task) {
        if (isFolia) Bukkit.getAsyncScheduler().runNow(this, st -> task.run());
        else Bukkit.getScheduler().runTaskAsynchronously(this, task);
    }
}
