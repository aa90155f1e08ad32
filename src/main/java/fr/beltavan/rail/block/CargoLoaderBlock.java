/*
 * One block class serves both loader variants, chosen by the fluid flag: the item dock opens a
 * two-row chest view of its block entity's items, while the fluid station shows a status line and
 * lets fluid containers fill or drain its tank directly. Crouch-use flips the UNLOAD property
 * between loading and unloading. The server-side ticker hands the actual transfer to
 * CargoLoaderBlockEntity.serverTick, comparators read the entity's signal, and removing the block
 * drops its item contents.
 */
package fr.beltavan.rail.block;

import com.mojang.serialization.MapCodec;

import fr.beltavan.rail.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.jetbrains.annotations.Nullable;

/** Quai de chargement : charge/décharge le wagon arrêté juste devant. */
public class CargoLoaderBlock extends BaseEntityBlock {

    /** false = chargement du wagon, true = déchargement vers le quai. */
    public static final BooleanProperty UNLOAD = BooleanProperty.create("unload");

    /** false = cargaison solide (quai) ; true = citerne (poste). */
    public final boolean fluid;

    /**
     * Two codecs so each variant is rebuilt with its own fluid flag; codec() picks by the
     * instance's flag.
     */
    private static final MapCodec<CargoLoaderBlock> ITEM_CODEC = simpleCodec(p -> new CargoLoaderBlock(false, p));
    private static final MapCodec<CargoLoaderBlock> FLUID_CODEC = simpleCodec(p -> new CargoLoaderBlock(true, p));

    public CargoLoaderBlock(boolean fluid, BlockBehaviour.Properties p) {
        super(p);
        this.fluid = fluid;
        // New blocks start in loading mode.
        registerDefaultState(stateDefinition.any().setValue(UNLOAD, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return fluid ? FLUID_CODEC : ITEM_CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(UNLOAD);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CargoLoaderBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticking is server-only; createTickerHelper returns null unless the given type matches
        // this variant's entity type, so each variant ticks only under its own registered type.
        if (level.isClientSide) return null;
        return createTickerHelper(type,
                fluid ? ModBlockEntities.FLUID_LOADER.get() : ModBlockEntities.ITEM_LOADER.get(),
                (l, p, s, be) -> be.serverTick());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Quai à citerne : un contenant de fluide se vide/remplit directement dans la cuve du poste.
        if (fluid && !stack.isEmpty() && FluidUtil.getFluidHandler(stack).isPresent()) {
            // The client only reports success; the server does the transfer and then shows the
            // tank status, in red when nothing moved.
            if (level.isClientSide) return ItemInteractionResult.SUCCESS;
            if (level.getBlockEntity(pos) instanceof CargoLoaderBlockEntity be) {
                boolean ok = FluidUtil.interactWithFluidHandler(player, hand, be.tank());
                player.displayClientMessage(Component.literal((ok ? "" : "§c") + be.status()), true);
            }
            return ItemInteractionResult.CONSUME;
        }
        // Anything else, including fluid containers used on the item dock, falls through to
        // useWithoutItem.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof CargoLoaderBlockEntity be)) return InteractionResult.PASS;

        // Crouch-use toggles the mode; UPDATE_ALL sends the new state to clients and notifies
        // neighbours.
        if (player.isSecondaryUseActive()) {
            BlockState ns = state.cycle(UNLOAD);
            level.setBlock(pos, ns, Block.UPDATE_ALL);
            player.displayClientMessage(Component.literal(
                    ns.getValue(UNLOAD)
                            ? "§6Mode DÉCHARGEMENT§r : le wagon arrêté devant est vidé dans "
                                + (fluid ? "le poste" : "le quai")
                            : "§aMode CHARGEMENT§r : " + (fluid ? "le poste" : "le quai")
                                + " remplit le wagon arrêté devant"), true);
            return InteractionResult.CONSUME;
        }

        // Cuve : pas de menu, l'état s'affiche directement.
        if (fluid) {
            player.displayClientMessage(Component.literal(be.status()), true);
            return InteractionResult.CONSUME;
        }

        // GENERIC_9x2 with 2 rows shows 18 slots, so be.items() must hold at least that many; the
        // title follows the current mode.
        if (player instanceof ServerPlayer sp) {
            sp.openMenu(new SimpleMenuProvider((id, inv, p) ->
                            new ChestMenu(MenuType.GENERIC_9x2, id, inv, be.items(), 2),
                    Component.literal(
                            state.getValue(UNLOAD) ? "Quai de déchargement" : "Quai de chargement")));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // A missing block entity, or one of another type, gives signal 0.
        return level.getBlockEntity(pos) instanceof CargoLoaderBlockEntity be ? be.signal() : 0;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState ns, boolean moved) {
        // The state.is check skips state-only changes such as toggling UNLOAD, so contents drop
        // only when the block is really replaced or broken; only the item container is dropped,
        // not the tank.
        if (!state.is(ns.getBlock()) && level.getBlockEntity(pos) instanceof CargoLoaderBlockEntity be) {
            Containers.dropContents(level, pos, be.items());
        }
        super.onRemove(state, level, pos, ns, moved);
    }
}
