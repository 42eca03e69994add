// Stand-in for Minecraft's ParticleEffectArgumentType (class_2223): only what ShadowCrates calls.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** Reads a parameterless particle id ("minecraft:flame" or "flame"). */
public final class class_2223 {
    private static final SimpleCommandExceptionType UNKNOWN_PARTICLE =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown particle"));

    private final class_7157 access;

    private class_2223(class_7157 access) {
        this.access = access;
    }

    /** particleEffect(registryAccess) */
    public static class_2223 method_9417(class_7157 access) {
        return new class_2223(access);
    }

    /** parse(reader) */
    public class_2394 method_9416(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        class_2960 id = class_2960.method_12835(reader);
        class_2396<?> type = access.method_30530(class_7924.field_41210).method_10223(id);
        // A registered type that is not itself an effect is reported as unknown, where the game
        // would go on to read its options.
        if (!(type instanceof class_2394 effect)) {
            reader.setCursor(start);
            throw UNKNOWN_PARTICLE.createWithContext(reader);
        }
        return effect;
    }
}
