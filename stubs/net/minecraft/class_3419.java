// Stand-in for Minecraft's SoundCategory (class_3419): only what ShadowCrates calls.
package net.minecraft;

public enum class_3419 {
    field_15248("master");

    private final String name;

    class_3419(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
