package fr.beltavan.rail.block;

import com.mojang.serialization.MapCodec;

import fr.beltavan.rail.server.RailManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Levier d'aiguillage : manœuvre l'aiguillage le plus proche (10 blocs au plus). Le levier ne
 * bascule que si l'aiguillage a bougé ; le résultat s'affiche dans la barre d'action.
 */
public class SwitchLeverBlock extends LeverBlock {

    private static final MapCodec<LeverBlock> CODEC = simpleCodec(SwitchLeverBlock::new);

    public SwitchLeverBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public MapCodec<LeverBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // le client attend la réponse du serveur : le levier ne bouge que si l'aiguillage a bougé
        if (level.isClientSide) return InteractionResult.SUCCESS;
        RailManager m = RailManager.get();
        if (m == null || level.dimension() != Level.OVERWORLD) {
            player.displayClientMessage(Component.literal(
                    "✖ Les aiguillages ne se manœuvrent que dans l'Overworld pour l'instant"), true);
            return InteractionResult.CONSUME;
        }
        RailManager.SwitchThrow r = m.throwSwitch(pos);
        player.displayClientMessage(Component.literal(r.message()), true);
        if (r.ok()) {
            BlockState ns = state.cycle(POWERED);
            level.setBlock(pos, ns, Block.UPDATE_ALL);
            // comme un levier ordinaire : le bloc porteur transmet le signal
            level.updateNeighborsAt(pos.relative(getConnectedDirection(ns).getOpposite()), this);
            level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.3f,
                    ns.getValue(POWERED) ? 0.6f : 0.5f);
        }
        return InteractionResult.CONSUME;
    }
}
