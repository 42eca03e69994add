// Stand-in for Minecraft's AttributeModifiersComponent (class_9285): only what ShadowCrates calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_9285 {
    private final List<class_9287> modifiers;

    private class_9285(List<class_9287> modifiers) {
        this.modifiers = List.copyOf(modifiers);
    }

    /** builder */
    public static class_9286 method_57480() {
        return new class_9286();
    }

    public List<class_9287> modifiers() {
        return modifiers;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9285 other && modifiers.equals(other.modifiers);
    }

    @Override
    public int hashCode() {
        return modifiers.hashCode();
    }

    /** [minecraft:generic.attack_damage add_value 10.0 mainhand, ...] */
    @Override
    public String toString() {
        return modifiers.toString();
    }

    /** Entry: attribute, modifier, slot. */
    public record class_9287(class_6880<class_1320> attribute, class_1322 modifier, class_9274 slot) {
        @Override
        public String toString() {
            return attribute + " " + modifier + " " + slot;
        }
    }

    /** Builder */
    public static final class class_9286 {
        private final List<class_9287> entries = new ArrayList<>();

        /** add(attribute, modifier, slot) */
        public class_9286 method_57487(class_6880<class_1320> attribute, class_1322 modifier, class_9274 slot) {
            entries.add(new class_9287(attribute, modifier, slot));
            return this;
        }

        /** build */
        public class_9285 method_57486() {
            return new class_9285(entries);
        }
    }
}
