// Stand-in for FTB Ranks' PermissionValue: a node's value seen as a boolean, a number or a string.
package dev.ftb.mods.ftbranks.api;

import java.util.Optional;

public final class PermissionValue {
    public static final PermissionValue EMPTY = new PermissionValue(null);

    private final Object value;

    private PermissionValue(Object value) { this.value = value; }

    /** Boolean -> boolean, Number -> number, "true"/"false" or a numeric String -> that; anything else -> EMPTY. */
    public static PermissionValue of(Object value) {
        if (value instanceof String s) {
            String t = s.trim();
            if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) return new PermissionValue(Boolean.parseBoolean(t));
            try {
                return new PermissionValue(Double.parseDouble(t));
            } catch (NumberFormatException e) {
                return new PermissionValue(s);
            }
        }
        return value == null ? EMPTY : new PermissionValue(value);
    }

    public Optional<Boolean> asBoolean() {
        return value instanceof Boolean b ? Optional.of(b) : Optional.empty();
    }

    public Optional<Number> asNumber() {
        return value instanceof Number n ? Optional.of(n) : Optional.empty();
    }

    public Optional<String> asString() {
        return value == null ? Optional.empty() : Optional.of(String.valueOf(value));
    }

    public boolean isEmpty() { return value == null; }

    @Override public String toString() { return String.valueOf(value); }
}
