// Stand-in for Minecraft's EntityArgumentType (class_2186): player / players arguments (a name or @a/@p/@s/@r).
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Parses a player name or a bare selector letter, and defers the lookup to a Selector resolved
 * when the command runs. The game also accepts a UUID, but one never matches here, since names
 * over 16 characters are refused.
 */
public class class_2186 implements ArgumentType<class_2186.Selector> {
    public static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType("No player was found");
    public static final SimpleCommandExceptionType TOO_MANY =
            new SimpleCommandExceptionType("Only one player is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType ONLY_PLAYERS =
            new SimpleCommandExceptionType("Only players may be affected by this command, but the provided selector includes entities");
    public static final SimpleCommandExceptionType NOT_ALLOWED = new SimpleCommandExceptionType("Selector not allowed");
    public static final SimpleCommandExceptionType UNKNOWN_SELECTOR = new SimpleCommandExceptionType("Unknown selector type");
    public static final SimpleCommandExceptionType INVALID_NAME = new SimpleCommandExceptionType("Invalid name or UUID");

    private final boolean single;

    private class_2186(boolean single) {
        this.single = single;
    }

    public static class_2186 method_9305() { // player()
        return new class_2186(true);
    }

    public static class_2186 method_9308() { // players()
        return new class_2186(false);
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException { // getPlayer
        List<class_3222> players = context.getArgument(name, Selector.class).resolve(context.getSource());
        if (players.size() > 1) throw TOO_MANY.create();
        return players.get(0);
    }

    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name) throws CommandSyntaxException { // getPlayers
        return context.getArgument(name, Selector.class).resolve(context.getSource());
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader);
            }
            char kind = reader.read();
            // Any character after the letter other than a space fails, so a bracketed selector
            // such as @a[distance=..5] gives the unknown-selector error instead of being filtered.
            if ("apsre".indexOf(kind) < 0 || (reader.canRead() && reader.peek() != ' ')) {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader);
            }
            if (kind == 'e') {
                reader.setCursor(start);
                throw ONLY_PLAYERS.createWithContext(reader);
            }
            if (single && kind == 'a') {
                reader.setCursor(start);
                throw TOO_MANY.createWithContext(reader);
            }
            return new Selector(null, kind);
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw INVALID_NAME.createWithContext(reader);
        }
        return new Selector(name, (char) 0);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        List<String> options = new ArrayList<>();
        if (context.getSource() instanceof class_2168 source) {
            for (class_3222 p : source.method_9211().method_3760().method_14571()) options.add(p.getNameString());
        }
        options.addAll(single ? List.of("@p", "@r", "@s") : List.of("@a", "@p", "@r", "@s"));
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(option);
        }
        return builder.buildFuture();
    }

    @Override
    public Collection<String> getExamples() {
        return List.of("Player", "@a", "@p");
    }

    /** A parsed player name or selector; resolved against the source's server when the command runs. */
    public static final class Selector {
        private final String name;
        private final char kind;

        Selector(String name, char kind) {
            this.name = name;
            this.kind = kind;
        }

        public List<class_3222> resolve(class_2168 source) throws CommandSyntaxException {
            List<class_3222> online = new ArrayList<>(source.method_9211().method_3760().method_14571());
            List<class_3222> result = new ArrayList<>();
            if (name != null) {
                class_3222 p = source.method_9211().method_3760().method_14566(name);
                if (p != null) result.add(p);
            } else {
                if (!source.method_9259(2)) throw NOT_ALLOWED.create();
                switch (kind) {
                    case 'a' -> result.addAll(online);
                    case 's' -> {
                        if (source.method_44023() != null) result.add(source.method_44023());
                    }
                    case 'r' -> {
                        if (!online.isEmpty()) result.add(online.get((int) (Math.random() * online.size())));
                    }
                    // Only players in the source's world compete, ranked by squared distance; from
                    // the console the position is fixed at 0, 0, 0 rather than the world spawn the
                    // game uses.
                    default -> { // 'p': nearest to the source in its world
                        class_243 pos = source.method_9222();
                        online.stream()
                                .filter(p -> p.method_37908() == source.method_9225())
                                .min(Comparator.comparingDouble(p -> p.method_5649(pos.field_1352, pos.field_1351, pos.field_1350)))
                                .ifPresent(result::add);
                    }
                }
            }
            if (result.isEmpty()) throw NO_PLAYER.create();
            return result;
        }

        @Override
        public String toString() {
            return name != null ? name : "@" + kind;
        }
    }
}
