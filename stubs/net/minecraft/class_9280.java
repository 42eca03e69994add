// Stand-in for Minecraft's CustomModelDataComponent (class_9280): only what ShadowCrates calls.
package net.minecraft;

/** comp_2382 = value */
public record class_9280(int comp_2382) {
    @Override
    public String toString() {
        return Integer.toString(comp_2382);
    }
}
