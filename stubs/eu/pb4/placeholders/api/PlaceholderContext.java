// Stand-in for Text Placeholder API's PlaceholderContext: the server and (optional) player a placeholder is for.
package eu.pb4.placeholders.api;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Unlike the library's context, this holds no command source, world, entity or profile.
 */
public final class PlaceholderContext {
    private final MinecraftServer server;
    private final class_3222 player;

    private PlaceholderContext(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    public static PlaceholderContext of(class_3222 player) {
        return new PlaceholderContext(player.field_13995, player);
    }

    public static PlaceholderContext of(MinecraftServer server) {
        return new PlaceholderContext(server, null);
    }

    public MinecraftServer server() { return server; }
    public class_3222 player() { return player; }
    public boolean hasPlayer() { return player != null; }
}
