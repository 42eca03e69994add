// Stand-in for Minecraft's ItemStackArgumentType (class_2287): only what ShadowCrates calls.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** Reads a plain item id ("minecraft:paper" or "paper"); component lists and NBT are not supported. */
public final class class_2287 {
    private static final SimpleCommandExceptionType UNKNOWN_ITEM =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown item"));
    private static final SimpleCommandExceptionType UNSUPPORTED =
            new SimpleCommandExceptionType(new LiteralMessage("Item components and NBT are not supported here"));

    private final class_7157 access;

    private class_2287(class_7157 access) {
        this.access = access;
    }

    /** itemStack(registryAccess) */
    public static class_2287 method_9776(class_7157 access) {
        return new class_2287(access);
    }

    /** parse(reader): leaves the cursor after the id. */
    public class_2290 method_9778(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        class_2960 id = class_2960.method_12835(reader);
        class_1792 item = access.method_30530(class_7924.field_41197).method_10223(id);
        if (item == null) {
            reader.setCursor(start);
            throw UNKNOWN_ITEM.createWithContext(reader);
        }
        if (reader.canRead() && (reader.peek() == '[' || reader.peek() == '{')) {
            throw UNSUPPORTED.createWithContext(reader);
        }
        return new class_2290(item);
    }
}
