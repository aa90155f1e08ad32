package fr.beltavan.rail.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Part de collision d'un wagon (PartEntity attachée à sa carcasse). Ses dimensions portent
 * la boîte de collision. Ne sauvegarde rien : revient avec la carcasse.
 */
public class TrainCarPart extends PartEntity<TrainCarEntity> {

    public TrainCarPart(TrainCarEntity parent) {
        super(parent);
        noPhysics = true;
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Taille solide selon le type de wagon.
        float[] sz = getParent().carType().solidSize();
        return EntityDimensions.fixed(sz[0], sz[1]);
    }

    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder b) {}
    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {}

    @Override public boolean isPickable() { return !getParent().isRemoved(); }
    @Override public boolean canBeCollidedWith() { return TrainCarEntity.solid(); }
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }

    @Override
    public boolean is(Entity e) { return this == e || getParent() == e; }

    /** Le choix de bloc (pick) renvoie celui de la carcasse. */
    @Override
    public net.minecraft.world.item.ItemStack getPickResult() {
        return getParent().getPickResult();
    }

    @Override
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
        // Transmet le clic à la carcasse.
        return getParent().interact(player, hand);
    }
}
