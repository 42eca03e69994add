// Stand-in for Brigadier's built-in exception set: the reader, argument and dispatcher errors used here.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions {
    private static SimpleCommandExceptionType simple(String text) { return new SimpleCommandExceptionType(text); }
    private static DynamicCommandExceptionType dynamic(String format) {
        return new DynamicCommandExceptionType(v -> new LiteralMessage(String.format(format, v)));
    }

    private final Dynamic2CommandExceptionType integerTooLow = new Dynamic2CommandExceptionType(
            (found, min) -> new LiteralMessage("Integer must not be less than " + min + ", found " + found));
    private final Dynamic2CommandExceptionType integerTooHigh = new Dynamic2CommandExceptionType(
            (found, max) -> new LiteralMessage("Integer must not be more than " + max + ", found " + found));
    private final DynamicCommandExceptionType literalIncorrect = dynamic("Expected literal %s");
    private final SimpleCommandExceptionType expectedStartOfQuote = simple("Expected quote to start a string");
    private final SimpleCommandExceptionType expectedEndOfQuote = simple("Unclosed quoted string");
    private final DynamicCommandExceptionType invalidEscape = dynamic("Invalid escape sequence '\\%s' in quoted string");
    private final DynamicCommandExceptionType invalidBool = dynamic("Invalid bool, expected true or false but found '%s'");
    private final DynamicCommandExceptionType invalidInt = dynamic("Invalid integer '%s'");
    private final SimpleCommandExceptionType expectedInt = simple("Expected integer");
    private final SimpleCommandExceptionType expectedBool = simple("Expected bool");
    private final DynamicCommandExceptionType expectedSymbol = dynamic("Expected '%s'");
    /**
     * Brigadier's own message for this error is just Unknown command.
     */
    private final SimpleCommandExceptionType unknownCommand = simple("Unknown or incomplete command");
    private final SimpleCommandExceptionType unknownArgument = simple("Incorrect argument for command");
    private final SimpleCommandExceptionType expectedSeparator =
            simple("Expected whitespace to end one argument, but found trailing data");
    private final DynamicCommandExceptionType parseException = dynamic("Could not parse command: %s");

    public Dynamic2CommandExceptionType integerTooLow() { return integerTooLow; }
    public Dynamic2CommandExceptionType integerTooHigh() { return integerTooHigh; }
    public DynamicCommandExceptionType literalIncorrect() { return literalIncorrect; }
    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return expectedStartOfQuote; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return expectedEndOfQuote; }
    public DynamicCommandExceptionType readerInvalidEscape() { return invalidEscape; }
    public DynamicCommandExceptionType readerInvalidBool() { return invalidBool; }
    public DynamicCommandExceptionType readerInvalidInt() { return invalidInt; }
    public SimpleCommandExceptionType readerExpectedInt() { return expectedInt; }
    public SimpleCommandExceptionType readerExpectedBool() { return expectedBool; }
    public DynamicCommandExceptionType readerExpectedSymbol() { return expectedSymbol; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return unknownCommand; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return unknownArgument; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return expectedSeparator; }
    public DynamicCommandExceptionType dispatcherParseException() { return parseException; }
}
