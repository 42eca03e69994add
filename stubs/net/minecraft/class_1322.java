// Stand-in for Minecraft's EntityAttributeModifier (class_1322): only what ShadowCrates calls.
package net.minecraft;

public record class_1322(class_2960 id, double value, class_1323 operation) {
    /**
     * Prints only operation and value, not the id as the game's record would.
     */
    @Override
    public String toString() {
        return operation + " " + value;
    }

    /** Operation */
    public enum class_1323 {
        field_6328("add_value"),
        field_6330("add_multiplied_base"),
        field_6331("add_multiplied_total");

        private final String name;

        class_1323(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
