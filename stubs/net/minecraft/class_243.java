// Stand-in for Minecraft's Vec3d (class_243): only what ShadowCrates calls.
package net.minecraft;

/** Immutable double vector (x = field_1352, y = field_1351, z = field_1350). */
public final class class_243 {
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** ofCenter(pos): the middle of the block. */
    public static class_243 method_24953(class_2338 pos) {
        return new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
    }

    /** add(dx, dy, dz) */
    public class_243 method_1031(double dx, double dy, double dz) {
        return new class_243(field_1352 + dx, field_1351 + dy, field_1350 + dz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_243 v && Double.compare(field_1352, v.field_1352) == 0
                && Double.compare(field_1351, v.field_1351) == 0 && Double.compare(field_1350, v.field_1350) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(field_1352, field_1351, field_1350);
    }

    @Override
    public String toString() {
        return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
    }
}
