// Stand-in for Minecraft's Registry (class_2378): only what ShadowCrates calls.
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> idOf = new IdentityHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    /** Adds an entry (used by the stand-ins to fill the fixed vanilla set). */
    public <V extends T> V register(class_2960 id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + this);
        byId.put(id, new class_6880.class_6883<>(class_5321.method_29179(key, id), value));
        idOf.put(value, id);
        return value;
    }

    public <V extends T> V register(String id, V value) {
        return register(class_2960.method_60654(id), value);
    }

    /** get(id): the value or null. */
    public T method_10223(class_2960 id) {
        class_6880.class_6883<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.comp_349();
    }

    /** getOrEmpty(id) */
    public Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(method_10223(id));
    }

    /** getId(value): the id or null. */
    public class_2960 method_10221(T value) {
        return value == null ? null : idOf.get(value);
    }

    /** getEntry(key): the registered reference, or empty for an unknown id / other registry. */
    public Optional<class_6880.class_6883<T>> method_40264(class_5321<T> entryKey) {
        if (entryKey == null || !entryKey.method_41185().equals(key.method_29177())) return Optional.empty();
        return Optional.ofNullable(byId.get(entryKey.method_29177()));
    }

    /** getEntry(value): the reference of a registered value, or empty. */
    public Optional<class_6880.class_6883<T>> entryOf(T value) {
        class_2960 id = method_10221(value);
        return id == null ? Optional.empty() : Optional.of(byId.get(id));
    }

    /** getIds */
    public Set<class_2960> method_10235() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public String toString() {
        return "Registry[" + key.method_29177() + "]";
    }
}
