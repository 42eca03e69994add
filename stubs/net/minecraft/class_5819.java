// Stand-in for Minecraft's Random (class_5819): the world's random source.
package net.minecraft;

import java.util.Random;

/**
 * Wraps java.util.Random, though the game's Random is an interface.
 */
public class class_5819 {
    private final Random random;

    public class_5819(long seed) {
        this.random = new Random(seed);
    }

    public int method_43048(int bound) {
        return random.nextInt(bound);
    }

    public double method_43058() {
        return random.nextDouble();
    }

    public float method_43057() {
        return random.nextFloat();
    }

    public boolean method_43056() {
        return random.nextBoolean();
    }
}
