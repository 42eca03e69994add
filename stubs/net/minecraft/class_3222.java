// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player on the stand-in server; messages are printed.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    private volatile int permissionLevel;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public class_3222(MinecraftServer server, class_3218 world, UUID uuid, String name) {
        super(world, uuid, name);
        this.field_13995 = server;
    }

    public class_3218 method_51469() { // getServerWorld
        return (class_3218) world;
    }

    public void setWorld(class_3218 world) {
        this.world = world;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public class_2168 method_5671() { // getCommandSource
        return class_2168.forPlayer(this);
    }

    /**
     * Messages are only recorded in the list and written to the server log here, whereas Minecraft
     * sends them to the player's client, showing them in the action bar when overlay is true.
     */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        String text = message == null ? "null" : message.getString();
        messages.add(text);
        field_13995.log((overlay ? "[actionbar " : "[to ") + getNameString() + "] " + text);
    }

    /** Every message text this player received, in order. */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    @Override
    protected void onScreenOpened(class_1703 handler, class_2561 title) {
        field_13995.log("[screen " + getNameString() + "] opened \"" + (title == null ? "" : title.getString()) + "\"");
    }

    @Override
    protected void onScreenClosed(class_1703 handler, class_2561 title) {
        field_13995.log("[screen " + getNameString() + "] closed \"" + (title == null ? "" : title.getString()) + "\"");
    }
}
