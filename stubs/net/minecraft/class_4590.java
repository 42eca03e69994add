// Stand-in for Minecraft's AffineTransformation (class_4590): translation, left rotation, scale, right rotation.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4590 {
    public final Vector3f translation;
    public final Quaternionf leftRotation;
    public final Vector3f scale;
    public final Quaternionf rightRotation;

    /**
     * Copies the four parts, with nulls giving identity values, but builds no matrix, unlike
     * Minecraft's AffineTransformation.
     */
    public class_4590(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation == null ? new Vector3f() : new Vector3f(translation);
        this.leftRotation = leftRotation == null ? new Quaternionf() : new Quaternionf(leftRotation);
        this.scale = scale == null ? new Vector3f(1, 1, 1) : new Vector3f(scale);
        this.rightRotation = rightRotation == null ? new Quaternionf() : new Quaternionf(rightRotation);
    }

    @Override
    public String toString() {
        return "scale(" + scale.x + ", " + scale.y + ", " + scale.z + ")";
    }
}
