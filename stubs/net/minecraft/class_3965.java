// Stand-in for Minecraft's BlockHitResult (class_3965): the block a ray hit and the side it hit.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;
    private final boolean insideBlock;

    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        this(class_239.class_240.field_1332, pos, side, blockPos, insideBlock);
    }

    private class_3965(class_239.class_240 type, class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        super(pos, type);
        this.side = side;
        this.blockPos = blockPos;
        this.insideBlock = insideBlock;
    }

    /** createMissed: a MISS result at the end of the ray, naming the block there. */
    public static class_3965 method_17778(class_243 pos, class_2350 side, class_2338 blockPos) {
        return new class_3965(class_239.class_240.field_1333, pos, side, blockPos, false);
    }

    public class_2338 method_17777() {
        return blockPos;
    }

    public class_2350 method_17780() {
        return side;
    }

    public boolean method_17781() {
        return insideBlock;
    }
}
