/*
 * Drives the plugin end to end through StandInServer console commands, and compares what the
 * server, the plugin's logger and the Discord mocks print into one shared buffer. Each test writes
 * an edited copy of the shipped config.yml into a temporary folder and then enables the plugin.
 * run clears the buffer first, so each call returns only the lines its own commands caused, and
 * code pulls the random five-character verification code out of that text.
 */
package org.belnenix.authwhitelist;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.events.session.ReadyEvent;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plugin as the stand-in server enables it, through the server's console commands. */
class BelneNixTest {
    static final String OFFLINE = "auth-mode: OFFLINE";
    /**
     * Replacement pairs for start: BOT fills the placeholder token with test and sets guild-id to
     * 42, and BOT_OFFLINE also switches to offline mode.
     */
    static final String[] BOT = {"ВАШ_ТОКЕН_БОТА_ЗДЕСЬ", "test", "guild-id: ''", "guild-id: '42'"}, BOT_OFFLINE = {BOT[0], "test", BOT[2], BOT[3], "auth-mode: ONLINE", OFFLINE};
    @TempDir File dir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private StandInServer server;

    private void enable() throws Exception {
        server = new StandInServer(dir, new PrintStream(printed, true, UTF_8));
        server.enable(getClass().getClassLoader());
    }

    /** Enables the plugin with its shipped config.yml changed by (text, replacement) pairs. */
    private void start(String... changes) throws Exception {
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8);
        // Arguments come in pairs, so an odd count throws ArrayIndexOutOfBoundsException; each
        // pair replaces every occurrence of its text.
        for (int i = 0; i < changes.length; i += 2) config = config.replace(changes[i], changes[i + 1]);
        new File(dir, "plugins/AuthWhitelist").mkdirs();
        Files.writeString(new File(dir, "plugins/AuthWhitelist/config.yml").toPath(), config);
        enable();
    }

    @AfterEach void stop() { if (server != null) server.stop(); }

    private String run(String... lines) {
        // Cleared first, so the result holds only the lines these commands printed.
        printed.reset();
        for (String line : lines) server.command(line);
        return printed.toString(UTF_8);
    }

    private static String code(String text) {
        // Matches a whole word of exactly five capital ASCII letters or digits: Steve and Cyrillic
        // words never match, while a code such as AB12C does.
        Matcher matcher = Pattern.compile("\\b[A-Z0-9]{5}\\b").matcher(text);
        assertTrue(matcher.find(), text);
        return matcher.group();
    }

    private BelneNix plugin() { return (BelneNix) server.plugin; }

    @Test void enableWritesItsFilesAndWarnsOfThePlaceholderToken() throws Exception {
        enable();
        assertTrue(new File(dir, "plugins/AuthWhitelist/config.yml").isFile() && new File(dir, "plugins/AuthWhitelist/data.yml").isFile());
        assertEquals("[INFO] [AuthWhitelist] Paper сервер.\n[WARNING] [AuthWhitelist] Токен бота не указан в config.yml!\n", printed.toString(UTF_8));
        assertTrue(run("join Steve").startsWith("Steve kicked: "));
        server.stop();
        start("language: ru", "language: EN");
        assertTrue(printed.toString(UTF_8).endsWith("Paper server.\n[WARNING] [AuthWhitelist] Bot token is missing in config.yml!\n"));
    }

    @Test void onlineModeKicksUnlistedNamesWithAFreshCode() throws Exception {
        start();
        // Each refused login issues a new code, so two joins give different ones.
        assertNotEquals(code(run("join Steve")), code(run("join Steve")));
        // The whitelist goes by the name's offline-mode UUID, which Steve's next login carries as
        // well.
        Bukkit.getOfflinePlayer("Steve").setWhitelisted(true);
        assertEquals("Steve joined\nSteve: allowed\n", run("join Steve", "chat Steve /spawn"));
    }

    @Test void offlineModeFreezesUnlinkedNamesAndNewAddresses() throws Exception {
        start("auth-mode: ONLINE", OFFLINE);
        // Each .* stops at a line break, so it spans only the rest of one message line.
        assertTrue(run("join Bob 10.0.0.5", "chat Bob hi").matches("Bob <- Аккаунт не привязан.*\nBob joined\nBob: cancelled\n"));
        plugin().saveData("Bob", "777", "10.0.0.5");
        // quit prints nothing, so the output starts with the rejoin, and the matching saved
        // address lets chat through.
        assertEquals("Bob <- §aВход подтверждён.\nBob joined\nBob: allowed\n", run("quit Bob", "join Bob 10.0.0.5", "chat Bob hi"));
        assertTrue(run("quit Bob", "join Bob 10.0.0.9", "chat Bob hi").matches("Bob <- §cВход с нового IP.*\nBob joined\nBob: cancelled\n"));
    }

    @Test void frozenPlayerMayOnlyAskForCodesAndFall() throws Exception {
        start("auth-mode: ONLINE", OFFLINE);
        run("join Bob");
        // The seven cancelled events are /spawn, hi, interact, break, place and the two moves that
        // change x or z. A cancelled move leaves Bob at 0 64 0, so the last move changes only y
        // and is allowed.
        assertEquals("Bob <- Ваш код: CODE. Введите в Discord /verify CODE\nBob: cancelled\nBob <- Подождите 30 с.\nBob: cancelled\n"
                + "Bob <- Сначала подтвердите аккаунт: /getcode\n" + "Bob: cancelled\n".repeat(7) + "Bob: allowed\n",
                run("chat Bob /getcode", "chat Bob /GETCODE now", "chat Bob /spawn", "chat Bob hi", "interact Bob", "break Bob", "place Bob",
                        "move Bob 1 64 0", "move Bob 0 64 1", "move Bob 0 70 0").replaceAll("\\b[A-Z0-9]{5}\\b", "CODE"));
        assertTrue(run("quit Bob", "join Bob").startsWith("Bob <- Аккаунт не привязан"));
    }

    @Test void botStartsWithThePluginListenerAndStopsWithThePlugin() throws Exception {
        start(BOT);
        // Building the bot fires the ready event at once, so the command registration and the
        // start line are logged during enable.
        assertTrue(printed.toString(UTF_8).endsWith("зарегистрированы для: Guild 42\n[INFO] [AuthWhitelist] Discord-бот успешно запущен!\n"));
        assertInstanceOf(DiscordBotListener.class, server.discord.listeners.get(0));
        server.stop();
        verify(server.discord.jda).shutdown();
        server = null;
    }

    @Test void readyTellsWhenTheGuildIsMissingOrUnknown() throws Exception {
        start(BOT[0], "test");
        assertTrue(printed.toString(UTF_8).contains("[WARNING] [AuthWhitelist] ID сервера (guild-id) не указан"));
        ReadyEvent ready = mock(ReadyEvent.class);
        // A bare JDA mock returns null for any guild, so the guild-id set next is not found.
        when(ready.getJDA()).thenReturn(mock(JDA.class));
        plugin().getConfig().set("discord.guild-id", "42");
        printed.reset();
        server.discord.fire(ready);
        assertTrue(printed.toString(UTF_8).startsWith("[SEVERE] [AuthWhitelist] Бот не нашел сервер"));
    }

    @Test void verifyOnlineLinksAndWhitelistsTheName() throws Exception {
        start(BOT);
        // The code is accepted in lower case and admits Steve on the next join, but it is refused
        // when sent again.
        String code = code(run("join Steve"));
        assertEquals("discord 555 <- Аккаунт Steve подтверждён!\nSteve joined\ndiscord 555 <- Код неверный или истёк.\n",
                run("verify 555 " + code.toLowerCase(), "join Steve", "verify 555 " + code));
        assertTrue(Files.readString(new File(dir, "plugins/AuthWhitelist/data.yml").toPath()).contains("steve:\n    discord: '555'\n    ip: mojang-verified"));
    }

    @Test void verifyRefusesExpiredCodesAndASecondName() throws Exception {
        start(BOT);
        long now = System.currentTimeMillis();
        // Codes aged 301 s and 299 s straddle the expiry: the first is refused and the second is
        // accepted.
        plugin().activeCodes.put("OLD00", new CodeEntry("Alex", now - 301_000));
        plugin().activeCodes.put("NEW00", new CodeEntry("Alex", now - 299_000));
        plugin().activeCodes.put("AGAIN", new CodeEntry("ALEX", now));
        String steve = code(run("join Steve"));
        // Once 555 is linked to Alex, Steve's code is refused for 555 but ALEX counts as the same
        // name; the refused code still works for 556.
        assertEquals("""
                discord 555 <- Код неверный или истёк.
                discord 555 <- Аккаунт Alex подтверждён!
                discord 555 <- Этот Discord уже привязан к alex.
                discord 555 <- Аккаунт ALEX подтверждён!
                discord 556 <- Аккаунт Steve подтверждён!
                """, run("verify 555 OLD00", "verify 555 NEW00", "verify 555 " + steve, "verify 555 AGAIN", "verify 556 " + steve));
        assertFalse(plugin().activeCodes.containsKey("OLD00"));
    }

    @Test void verifyOfflineNeedsThePlayerOnline() throws Exception {
        start(BOT_OFFLINE);
        String code = code(run("join Bob 10.0.0.5", "chat Bob /getcode"));
        // A code from /getcode is refused while Bob is offline but is not used up, so it still
        // works after he rejoins from the same address.
        assertEquals("discord 777 <- Зайдите на сервер и повторите /verify.\n", run("quit Bob", "verify 777 " + code));
        run("join Bob 10.0.0.5");
        assertEquals("Bob <- Аккаунт подтверждён!\ndiscord 777 <- Аккаунт Bob подтверждён!\nBob: allowed\n", run("verify 777 " + code, "chat Bob hi"));
        assertEquals("10.0.0.5", plugin().getLinkedIp("Bob"));
        assertTrue(Bukkit.getOfflinePlayer("Bob").isWhitelisted());
    }

    @Test void newAddressSendsTheLinkedUserADirectMessage() throws Exception {
        start(BOT_OFFLINE);
        plugin().saveData("Bob", "777", "10.0.0.5");
        // A join from an address other than the saved one sends a direct message to the linked
        // Discord user.
        assertTrue(run("join Bob 10.0.0.9").contains("DM 777 <- Вход в Bob с нового IP: 10.0.0.9. Если"));
        assertEquals("discord 888 <- Код неверный или истёк.\n", run("verify 888 " + code(run("chat Bob /getcode"))));
    }
}
