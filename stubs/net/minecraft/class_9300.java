// Stand-in for Minecraft's UnbreakableComponent (class_9300): only what ShadowCrates calls.
package net.minecraft;

public record class_9300(boolean showInTooltip) {
    @Override
    public String toString() {
        return showInTooltip ? "{}" : "{show_in_tooltip=false}";
    }
}
