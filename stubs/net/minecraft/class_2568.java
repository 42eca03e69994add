// Stand-in for Minecraft's HoverEvent (class_2568): only what ShadowCrates calls.
package net.minecraft;

import java.util.Objects;

public final class class_2568 {
    private final class_5247<?> action;
    private final Object contents;

    public class_2568(class_5247<?> action, Object contents) {
        this.action = action;
        this.contents = contents;
    }

    /** getAction */
    public class_5247<?> method_10891() {
        return action;
    }

    /** getValue(action): the contents if the action matches, else null. */
    @SuppressWarnings("unchecked")
    public <T> T method_10892(class_5247<T> action) {
        return this.action == action ? (T) contents : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2568 other && action == other.action && Objects.equals(contents, other.contents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, contents);
    }

    @Override
    public String toString() {
        Object shown = contents instanceof class_2561 t ? t.getString() : contents;
        return "HoverEvent{action=" + action + ", value=" + shown + "}";
    }

    /** Action */
    public static final class class_5247<T> {
        /** SHOW_TEXT */
        public static final class_5247<class_2561> field_24342 = new class_5247<>("show_text");

        /**
         * Only SHOW_TEXT is defined in this stub, while Minecraft's HoverEvent actions also
         * include SHOW_ITEM and SHOW_ENTITY.
         */
        private final String name;

        private class_5247(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
