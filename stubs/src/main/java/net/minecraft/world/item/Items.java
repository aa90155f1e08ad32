// Stand-in for the host (Minecraft), written from the mod's calls: the vanilla items the mod names, registered
// as minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;

/**
 * Registered when this class initializes. As in the host, every vanilla block but air and liquids has
 * its block item (registered under the block's id), so Block.asItem() answers for spoil and fill.
 */
public class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BARREL = block(Blocks.BARREL);
    /**
     * Bricks, glass, oak planks and piston are plain Items here, while in the game each is its
     * block's BlockItem.
     */
    public static final Item BRICKS = register("bricks", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COBBLED_DEEPSLATE = block(Blocks.COBBLED_DEEPSLATE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item GLASS = register("glass", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = register("oak_planks", new Item(new Item.Properties()));
    public static final Item PISTON = register("piston", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item WHITE_DYE = register("white_dye", new Item(new Item.Properties()));
    public static final Item YELLOW_DYE = register("yellow_dye", new Item(new Item.Properties()));

    static {
        Item.BY_BLOCK.put(Blocks.AIR, AIR);
        for (Block b : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
            if ("minecraft".equals(id.getNamespace()) && b != Blocks.AIR && !(b instanceof LiquidBlock)
                    && !Item.BY_BLOCK.containsKey(b))
                block(b);
        }
    }

    private static Item block(Block b) {
        return BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }
}
