// Stand-in for Minecraft's ClickEvent (class_2558): only what ShadowCrates calls.
package net.minecraft;

import java.util.Objects;

public final class class_2558 {
    private final class_2559 action;
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    /** getAction */
    public class_2559 method_10845() {
        return action;
    }

    /** getValue */
    public String method_10844() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2558 other && action == other.action && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value=" + value + "}";
    }

    /** Action */
    public enum class_2559 {
        /**
         * Only four actions exist in this stub, while Minecraft's ClickEvent actions also include
         * open_file and change_page.
         */
        field_11749("open_url"),
        field_11750("run_command"),
        field_11745("suggest_command"),
        field_21462("copy_to_clipboard");

        private final String name;

        class_2559(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
