// Stand-in for Brigadier's DynamicCommandExceptionType: an error kind whose message is built from one value.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import java.util.function.Function;

public class DynamicCommandExceptionType implements CommandExceptionType {
    private final Function<Object, com.mojang.brigadier.Message> function;

    public DynamicCommandExceptionType(Function<Object, com.mojang.brigadier.Message> function) {
        this.function = function;
    }

    public CommandSyntaxException create(Object arg) {
        return new CommandSyntaxException(this, function.apply(arg));
    }

    public CommandSyntaxException createWithContext(ImmutableStringReader reader, Object arg) {
        return new CommandSyntaxException(this, function.apply(arg), reader.getString(), reader.getCursor());
    }
}
