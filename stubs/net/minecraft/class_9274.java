// Stand-in for Minecraft's AttributeModifierSlot (class_9274): only what ShadowCrates calls.
package net.minecraft;

public enum class_9274 {
    field_49216("any"),
    field_49217("mainhand"),
    field_49218("offhand"),
    field_49220("feet"),
    field_49221("legs"),
    field_49222("chest"),
    field_49223("head");

    private final String name;

    class_9274(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
