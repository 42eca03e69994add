// Stand-in for Minecraft's ServerCommandSource (class_2168): the console or a player running a command.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private static final SimpleCommandExceptionType REQUIRES_PLAYER =
            new SimpleCommandExceptionType("A player is required to run this command here");

    private final MinecraftServer server;
    private final class_3222 player; // null for the console
    private final int level;
    private final String name;

    private class_2168(MinecraftServer server, class_3222 player, int level, String name) {
        this.server = server;
        this.player = player;
        this.level = level;
        this.name = name;
    }

    /** The server console: level 4, name "Server", feedback printed to the console. */
    public static class_2168 console(MinecraftServer server) {
        return new class_2168(server, null, 4, "Server");
    }

    /** A player's source: the player's permission level; feedback goes to the player. */
    public static class_2168 forPlayer(class_3222 player) {
        return new class_2168(player.field_13995, player, player.getPermissionLevel(), player.getNameString());
    }

    public class_3222 method_9207() throws CommandSyntaxException { // getPlayerOrThrow
        if (player == null) throw REQUIRES_PLAYER.create();
        return player;
    }

    public class_3222 method_44023() { // getPlayer (nullable)
        return player;
    }

    public boolean method_43737() { // isExecutedByPlayer
        return player != null;
    }

    public class_1297 method_9228() { // getEntity
        return player;
    }

    public MinecraftServer method_9211() { // getServer
        return server;
    }

    public class_3218 method_9225() { // getWorld
        return player != null ? player.method_51469() : server.method_30002();
    }

    public class_243 method_9222() { // getPosition
        return player != null ? player.method_19538() : new class_243(0, 0, 0);
    }

    public String method_9214() { // getName
        return name;
    }

    public class_2561 method_9223() { // getDisplayName
        return class_2561.method_43470(name);
    }

    public boolean method_9259(int level) { // hasPermissionLevel
        return this.level >= level;
    }

    public int getLevel() {
        return level;
    }

    /** sendFeedback: to the player, or printed on the console as "[feedback] text". */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        class_2561 text = feedback.get();
        if (player != null) player.method_7353(text, false);
        else server.log("[feedback] " + text.getString());
    }

    /** sendError: to the player, or printed on the console as "[error] text". */
    public void method_9213(class_2561 message) {
        if (player != null) player.method_7353(message, false);
        else server.log("[error] " + message.getString());
    }

    @Override
    public String toString() {
        return "CommandSource[" + name + ", level " + level + "]";
    }
}
