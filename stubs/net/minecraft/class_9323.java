// Stand-in for Minecraft's ComponentMap (class_9323): only what ShadowCrates calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A map of data components with value equality. */
public final class class_9323 {
    private final Map<class_9331<?>, Object> values = new HashMap<>();

    public class_9323() {}

    public class_9323(class_9323 other) {
        values.putAll(other.values);
    }

    /** get(type): the value or null. */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) {
        return (T) values.get(type);
    }

    /** Sets a value (null removes it); returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T put(class_9331<T> type, T value) {
        return (T) (value == null ? values.remove(type) : values.put(type, value));
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9323 other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /** {custom_name=Name, lore=[a, b], ...} in class_9334 order; texts are shown with getString(). */
    @Override
    public String toString() {
        List<class_9331<?>> types = new ArrayList<>(values.keySet());
        types.sort(Comparator.comparingInt(class_9331::order));
        StringBuilder sb = new StringBuilder("{");
        for (class_9331<?> type : types) {
            if (sb.length() > 1) sb.append(", ");
            Object v = values.get(type);
            sb.append(type).append('=').append(v instanceof class_2561 t ? t.getString() : String.valueOf(v));
        }
        return sb.append('}').toString();
    }
}
