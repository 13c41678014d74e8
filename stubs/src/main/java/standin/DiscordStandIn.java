// Stand-in for Discord, which can't be reached here: JDABuilder.createLight is mocked (Mockito) to build
// a JDA that answers at once and prints what is sent. Events reach the plugin through its own listeners.
package standin;

import static org.mockito.Mockito.*;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.dv8tion.jda.api.*;
import net.dv8tion.jda.api.entities.*;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;
import net.dv8tion.jda.api.events.GenericEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.EventListener;
import net.dv8tion.jda.api.interactions.InteractionHook;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.requests.restaction.*;
import net.dv8tion.jda.api.requests.restaction.interactions.ReplyCallbackAction;

import org.mockito.MockedStatic;

public class DiscordStandIn implements AutoCloseable {
    public final List<Object> listeners = new CopyOnWriteArrayList<>();
    public final JDA jda = mock(JDA.class);
    private final MockedStatic<JDABuilder> builders = mockStatic(JDABuilder.class);
    private final PrintStream out;

    /** Must be made on the thread that enables the plugin: a static mock holds on that thread only. */
    DiscordStandIn(PrintStream out) throws InterruptedException {
        this.out = out;
        ReadyEvent ready = mock(ReadyEvent.class);
        when(ready.getJDA()).thenReturn(jda);
        JDABuilder builder = mock(JDABuilder.class, invocation -> switch (invocation.getMethod().getName()) {
            case "addEventListeners" -> { listeners.addAll(List.of(invocation.getArguments())); yield invocation.getMock(); }
            case "build" -> { fire(ready); yield jda; }
            default -> invocation.getMock();
        });
        builders.when(() -> JDABuilder.createLight(anyString())).thenReturn(builder);
        when(jda.awaitReady()).thenReturn(jda);
        when(jda.getGuildById(anyString())).thenAnswer(invocation -> guild(invocation.getArgument(0)));
        when(jda.retrieveUserById(anyString())).thenAnswer(invocation -> action(CacheRestAction.class, user(invocation.getArgument(0)), null));
    }

    /** The bot is taken to be in any guild asked for, and takes any command list. */
    private static Guild guild(String id) {
        Guild guild = mock(Guild.class);
        when(guild.getName()).thenReturn("Guild " + id);
        when(guild.updateCommands()).thenReturn(mock(CommandListUpdateAction.class, RETURNS_SELF));
        return guild;
    }

    /** A user whose private channel prints each message sent to it. */
    private User user(String id) {
        PrivateChannel channel = mock(PrivateChannel.class);
        when(channel.sendMessage(any(CharSequence.class))).thenAnswer(invocation -> action(MessageCreateAction.class, null, "DM " + id + " <- " + invocation.getArgument(0)));
        User user = mock(User.class);
        when(user.getId()).thenReturn(id);
        when(user.openPrivateChannel()).thenAnswer(invocation -> action(CacheRestAction.class, channel, null));
        return user;
    }

    /** A request whose queue prints the line, if any, and hands result to the success callback, if any. */
    @SuppressWarnings("unchecked")
    private <T> T action(Class<T> type, Object result, String line) {
        return mock(type, invocation -> {
            if (!invocation.getMethod().getName().equals("queue")) return RETURNS_SELF.answer(invocation);
            if (line != null) out.println(line);
            if (invocation.getArguments().length > 0 && invocation.getArgument(0) != null) ((Consumer<Object>) invocation.getArgument(0)).accept(result);
            return null;
        });
    }

    /** The Discord user userId runs /verify with option code. */
    public void verify(String userId, String code) {
        OptionMapping option = mock(OptionMapping.class);
        when(option.getAsString()).thenReturn(code);
        User user = user(userId);
        String reply = "discord " + userId + " <- ";
        InteractionHook hook = mock(InteractionHook.class);
        when(hook.sendMessage(anyString())).thenAnswer(invocation -> action(WebhookMessageCreateAction.class, null, reply + invocation.getArgument(0)));
        SlashCommandInteractionEvent event = mock(SlashCommandInteractionEvent.class);
        when(event.getName()).thenReturn("verify");
        when(event.getOption("code")).thenReturn(option);
        when(event.getUser()).thenReturn(user);
        when(event.getHook()).thenReturn(hook);
        when(event.reply(anyString())).thenAnswer(invocation -> action(ReplyCallbackAction.class, null, reply + invocation.getArgument(0)));
        when(event.deferReply()).thenAnswer(invocation -> action(ReplyCallbackAction.class, null, null));
        fire(event);
    }

    public void fire(GenericEvent event) { for (Object listener : listeners) ((EventListener) listener).onEvent(event); }

    @Override public void close() { builders.close(); }
}
