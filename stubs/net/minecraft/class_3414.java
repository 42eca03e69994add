// Stand-in for Minecraft's SoundEvent (class_3414): only what ShadowCrates calls.
package net.minecraft;

public final class class_3414 {
    private final class_2960 id;

    public class_3414(class_2960 id) {
        this.id = id;
    }

    /** getId */
    public class_2960 method_14833() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
