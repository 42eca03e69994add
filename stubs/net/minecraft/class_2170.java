// Stand-in for Minecraft's CommandManager (class_2170): the server's dispatcher with vanilla give/say plus mod commands.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.server.MinecraftServer;

/**
 * Builds a dispatcher with only two vanilla commands, give and say, before Fabric's callback adds
 * the mod commands; running a command first writes its text to the server log.
 */
public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** Registers the vanilla commands, then fires Fabric's CommandRegistrationCallback, as the game does. */
    public class_2170(class_5364 environment, class_7157 registryAccess) {
        registerGive(registryAccess);
        registerSay();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, environment);
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String name) { // literal
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) { // argument
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<class_2168> method_9235() { // getDispatcher
        return dispatcher;
    }

    /**
     * executeWithPrefix: prints the command, parses and runs it. Syntax errors and failures go to the
     * source as errors. Returns the command result (0 on failure).
     */
    public int method_44252(class_2168 source, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        MinecraftServer server = source.method_9211();
        class_3222 player = source.method_44023();
        server.log((player == null ? "[command] " : "[command " + player.getNameString() + "] ") + cmd);
        try {
            return dispatcher.execute(cmd, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    // give <targets> <item> [count]
    private void registerGive(class_7157 access) {
        class_2287 itemParser = class_2287.method_9776(access);
        ArgumentType<class_2290> itemArgument = itemParser::method_9778;
        dispatcher.register(method_9247("give")
                .requires(s -> s.method_9259(2))
                .then(method_9244("targets", class_2186.method_9308())
                        .then(method_9244("item", itemArgument)
                                .executes(c -> give(c.getSource(), class_2186.method_9312(c, "targets"),
                                        c.getArgument("item", class_2290.class), 1))
                                .then(method_9244("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c.getSource(), class_2186.method_9312(c, "targets"),
                                                c.getArgument("item", class_2290.class),
                                                IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int give(class_2168 source, Collection<class_3222> targets, class_2290 item, int count)
            throws CommandSyntaxException {
        class_1799 probe = item.method_9781(1, false);
        int max = probe.method_7914();
        for (class_3222 target : targets) {
            int left = count;
            // The game's give refuses counts above 100 stacks, but count has only a lower bound
            // here, so this loop splits any count into max-size stacks: 130 paper gives 64, 64,
            // then 2.
            while (left > 0) {
                int n = Math.min(left, max);
                left -= n;
                class_1799 stack = item.method_9781(n, false);
                target.method_31548().method_7394(stack);
                if (!stack.method_7960()) { // inventory full: the rest drops at the player's feet
                    target.method_37908().method_8649(new class_1542(target.method_37908(),
                            target.method_23317(), target.method_23318(), target.method_23321(), stack));
                }
            }
        }
        String what = count + " [" + probe.method_7909() + "]";
        String to = targets.size() == 1 ? targets.iterator().next().getNameString() : targets.size() + " players";
        source.method_9226(() -> class_2561.method_43470("Gave " + what + " to " + to), true);
        return targets.size();
    }

    // say <message>
    private void registerSay() {
        // The message is a plain greedy string, so selectors such as @a stay as typed, where the
        // game's say expands them.
        dispatcher.register(method_9247("say")
                .requires(s -> s.method_9259(2))
                .then(method_9244("message", StringArgumentType.greedyString())
                        .executes(c -> {
                            class_2168 source = c.getSource();
                            String msg = "[" + source.method_9214() + "] " + StringArgumentType.getString(c, "message");
                            source.method_9211().method_3760().method_43514(class_2561.method_43470(msg), false);
                            return 1;
                        })));
    }

    public enum class_5364 { // RegistrationEnvironment
        field_25419, // ALL
        field_25420, // DEDICATED
        field_25421  // INTEGRATED
    }
}
