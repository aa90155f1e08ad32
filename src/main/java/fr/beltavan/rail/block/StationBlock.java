/*
 * Registers a station with RailManager when the block is placed, and unregisters it when another
 * block takes its place. Both happen only on the server, in the Overworld, and when a manager
 * exists. The name is the item's trimmed custom name or, failing that, one built from the x and z
 * coordinates.
 */
package fr.beltavan.rail.block;

import fr.beltavan.rail.server.RailManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Borne de gare. Posée, elle s'inscrit sous le nom de l'objet (renommé à l'enclume), sinon sous
 * un nom tiré de sa position ; retirée, la gare disparaît.
 */
public class StationBlock extends Block {

    /**
     * A centred post eight sixteenths wide on x and z, and a full block high.
     */
    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 16, 12);

    public StationBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Nom donné à une borne posée sans nom. */
    public static String defaultName(BlockPos pos) {
        // Built from x and z only: a block at (120, 64, -35) gives "Gare 120 -35", so two stations
        // stacked in one column get the same default name.
        return "Gare " + pos.getX() + " " + pos.getZ();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        RailManager m = RailManager.get();
        if (level.isClientSide || m == null || level.dimension() != Level.OVERWORLD) return;
        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        // A name that is empty or only spaces after trim falls back to defaultName.
        String name = custom == null ? "" : custom.getString().trim();
        m.onStationChanged(pos, name.isEmpty() ? defaultName(pos) : name);
        if (placer instanceof Player p) {
            // The message reads the name back from the manager rather than reusing the local one.
            p.displayClientMessage(Component.literal("Gare « " + m.stationName(pos) + " » ouverte"), true);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        RailManager m = RailManager.get();
        // Skipped when the new state is still this block, so only a real removal reports null for
        // pos.
        if (!level.isClientSide && m != null && level.dimension() == Level.OVERWORLD && !newState.is(this)) {
            m.onStationChanged(pos, null);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }
}
