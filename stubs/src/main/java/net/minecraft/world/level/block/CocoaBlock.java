// Stand-in for the host (Minecraft), written from the mod's calls: cocoa pods on jungle trees.
package net.minecraft.world.level.block;

public class CocoaBlock extends Block {
    public CocoaBlock(Properties properties) { super(properties); }
}
