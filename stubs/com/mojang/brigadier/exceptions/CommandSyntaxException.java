// Stand-in for Brigadier's CommandSyntaxException: a parse/usage error with optional input and cursor.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    public static final int CONTEXT_AMOUNT = 10;
    public static BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // Passes false for writableStackTrace, so these exceptions carry no stack trace, whereas
        // Brigadier's keep stack traces by default.
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        String context = getContext();
        return context == null ? text : text + " at position " + cursor + ": " + context;
    }

    /** The input up to the cursor (at most 10 chars, "..." before when cut) followed by "<--[HERE]". */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(input.length(), cursor);
        StringBuilder sb = new StringBuilder();
        if (end > CONTEXT_AMOUNT) sb.append("...");
        sb.append(input, Math.max(0, end - CONTEXT_AMOUNT), end);
        sb.append("<--[HERE]");
        return sb.toString();
    }

    public Message getRawMessage() { return message; }
    public CommandExceptionType getType() { return type; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
