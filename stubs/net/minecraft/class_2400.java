// Stand-in for Minecraft's SimpleParticleType (class_2400): only what ShadowCrates calls.
package net.minecraft;

/** A particle type without parameters: it is its own effect. */
public final class class_2400 extends class_2396<class_2400> implements class_2394 {
    public class_2400() {}

    @Override
    public class_2400 method_10295() {
        return this;
    }
}
