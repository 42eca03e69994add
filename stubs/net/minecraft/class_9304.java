// Stand-in for Minecraft's ItemEnchantmentsComponent (class_9304): only what ShadowCrates calls.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_9304 {
    /** DEFAULT: no enchantments. */
    public static final class_9304 field_49385 = new class_9304(new LinkedHashMap<>());

    private final Map<class_6880<class_1887>, Integer> levels;

    private class_9304(Map<class_6880<class_1887>, Integer> levels) {
        this.levels = Collections.unmodifiableMap(levels);
    }

    /** The enchantments with their levels, in the order they were added. */
    public Map<class_6880<class_1887>, Integer> levels() {
        return levels;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9304 other && levels.equals(other.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    /** {minecraft:sharpness=5, minecraft:unbreaking=3} */
    @Override
    public String toString() {
        return levels.toString();
    }

    /** Builder, starting from an existing component. */
    public static final class class_9305 {
        private final Map<class_6880<class_1887>, Integer> levels;

        public class_9305(class_9304 base) {
            this.levels = new LinkedHashMap<>(base.levels);
        }

        /** set(enchantment, level): a level of 0 or less removes it; at most 255. */
        public void method_57550(class_6880<class_1887> enchantment, int level) {
            if (level <= 0) levels.remove(enchantment);
            else levels.put(enchantment, Math.min(level, 255));
        }

        /** build */
        public class_9304 method_57549() {
            return new class_9304(new LinkedHashMap<>(levels));
        }
    }
}
