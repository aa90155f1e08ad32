// Stand-in for the host (Minecraft), written from the mod's calls: vines hanging on trees.
package net.minecraft.world.level.block;

public class VineBlock extends Block {
    public VineBlock(Properties properties) { super(properties); }
}
