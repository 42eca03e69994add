// Stand-in for Minecraft's ScreenHandlerFactory (class_3914): builds a screen handler for a player.
package net.minecraft;

@FunctionalInterface
public interface class_3914 {
    class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player);
}
