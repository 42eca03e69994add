// Stand-in for Minecraft's ItemStackArgument (class_2290): only what ShadowCrates calls.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public final class class_2290 {
    private final class_1792 item;

    public class_2290(class_1792 item) {
        this.item = item;
    }

    /** createStack(amount, checkOverstack): with the check, more than the max stack size throws. */
    public class_1799 method_9781(int amount, boolean checkOverstack) throws CommandSyntaxException {
        if (checkOverstack && amount > item.method_7882()) {
            throw new SimpleCommandExceptionType(new LiteralMessage(
                    "Can't give more than " + item.method_7882() + " of " + item)).create();
        }
        return new class_1799(item, amount);
    }
}
