// Stand-in for Minecraft's TextColor (class_5251): only what ShadowCrates calls.
package net.minecraft;

public final class class_5251 {
    private final int rgb;
    private final String name;

    private class_5251(int rgb, String name) {
        this.rgb = rgb & 0xFFFFFF;
        this.name = name;
    }

    /** fromRgb */
    public static class_5251 method_27717(int rgb) {
        return new class_5251(rgb, null);
    }

    /** fromFormatting: null for non-color formattings. */
    public static class_5251 method_27718(class_124 formatting) {
        Integer rgb = formatting.method_532();
        return rgb == null ? null : new class_5251(rgb, formatting.method_537());
    }

    /** getRgb */
    public int method_27716() {
        return rgb;
    }

    /** getName: the formatting name ("red") or "#RRGGBB". */
    public String method_27721() {
        return name != null ? name : String.format("#%06X", rgb);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5251 other && rgb == other.rgb && java.util.Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return rgb * 31 + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return method_27721();
    }
}
