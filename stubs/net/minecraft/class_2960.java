// Stand-in for Minecraft's Identifier (class_2960): only what ShadowCrates calls.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public final class class_2960 implements Comparable<class_2960> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private static final SimpleCommandExceptionType INVALID =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** of(namespace, path); throws class_151 on invalid characters. */
    public static class_2960 method_60655(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            // One message covers both namespace and path faults here, while Minecraft reports
            // namespace and path faults with separate messages.
            throw new class_151("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        return new class_2960(namespace, path);
    }

    /** of("ns:path") with default namespace "minecraft"; throws class_151 on invalid characters. */
    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        if (colon < 0) return method_60655(DEFAULT_NAMESPACE, id);
        String ns = colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon);
        return method_60655(ns, id.substring(colon + 1));
    }

    /** tryParse: null instead of an exception. */
    public static class_2960 method_12829(String id) {
        try {
            return method_60654(id);
        } catch (class_151 e) {
            return null;
        }
    }

    /** fromCommandInput: reads the identifier characters at the reader's cursor. */
    public static class_2960 method_12835(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isCommandChar(reader.peek())) reader.skip();
        String raw = reader.getString().substring(start, reader.getCursor());
        class_2960 id = method_12829(raw);
        if (id == null || raw.isEmpty()) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
        return id;
    }

    public String method_12836() {
        return namespace;
    }

    public String method_12832() {
        return path;
    }

    private static boolean isCommandChar(char c) {
        return c == ':' || c == '/' || validNamespaceChar(c);
    }

    private static boolean validNamespaceChar(char c) {
        return c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    private static boolean validNamespace(String ns) {
        for (int i = 0; i < ns.length(); i++) if (!validNamespaceChar(ns.charAt(i))) return false;
        return true;
    }

    private static boolean validPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c != '/' && !validNamespaceChar(c)) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(class_2960 o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
