// Stand-in for Minecraft's PlayerEntity (class_1657): name, inventory, main hand, open screen handler, messages.
package net.minecraft;

import java.util.OptionalInt;
import java.util.UUID;

public abstract class class_1657 extends class_1297 {
    private final String name;
    private final class_1661 inventory;
    /** The open screen handler; null when the player only has its own inventory open. */
    public class_1703 field_7512;
    private class_2561 openTitle;
    private int syncIdCounter;

    protected class_1657(class_1937 world, UUID uuid, String name) {
        super(class_1299.field_6097, world);
        this.uuid = uuid;
        this.name = name;
        this.inventory = new class_1661(this);
    }

    public String getNameString() {
        return name;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    @Override
    protected double eyeHeight() {
        return 1.62;
    }

    @Override
    protected String describeExtra() {
        return name;
    }

    public class_1661 method_31548() { // getInventory
        return inventory;
    }

    public class_1799 method_6047() { // getMainHandStack
        return inventory.method_7391();
    }

    /** sendMessage(text, overlay): overlay = action bar. */
    public abstract void method_7353(class_2561 message, boolean overlay);

    public void method_43496(class_2561 message) { // sendMessage
        method_7353(message, false);
    }

    /** Title of the open screen (null when none). */
    public class_2561 openTitle() {
        return openTitle;
    }

    /** openHandledScreen: closes any open screen, then builds the new handler through the factory and keeps it. */
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null) return OptionalInt.empty();
        if (field_7512 != null) method_7346();
        syncIdCounter = syncIdCounter % 100 + 1;
        class_1703 handler = factory.createMenu(syncIdCounter, inventory, this);
        if (handler == null) return OptionalInt.empty();
        field_7512 = handler;
        openTitle = factory.method_5476();
        onScreenOpened(handler, openTitle);
        return OptionalInt.of(syncIdCounter);
    }

    /** closeHandledScreen: the handler's onClosed runs, then the player is back to its own inventory. */
    public void method_7346() {
        class_1703 handler = field_7512;
        if (handler == null) return;
        class_2561 title = openTitle;
        field_7512 = null;
        openTitle = null;
        onScreenClosed(handler, title);
        handler.method_7595(this);
    }

    protected void onScreenOpened(class_1703 handler, class_2561 title) {
    }

    protected void onScreenClosed(class_1703 handler, class_2561 title) {
    }
}
