// Stand-in for the host (Minecraft), written from the mod's calls: an entity with health, hands and body/head rotation.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    public float yBodyRot, yHeadRot;
    private float health = 20f;
    private final ItemStack[] hands = {ItemStack.EMPTY, ItemStack.EMPTY};
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    public void setYBodyRot(float r) { yBodyRot = r; }

    public void setYHeadRot(float r) { yHeadRot = r; }

    public ItemStack getItemInHand(InteractionHand hand) { return hands[hand.ordinal()]; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) { hands[hand.ordinal()] = stack; }

    /** Starts holding the item of that hand in use, for its use duration. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack s = getItemInHand(hand);
        if (s.isEmpty()) return;
        useItem = s;
        useItemRemaining = s.getItem().getUseDuration(s, this);
    }

    /** Health goes down by the amount; the entity dies at zero. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || health <= 0 || amount <= 0) return false;
        health = Math.max(0f, health - amount);
        return true;
    }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0; }

    /** Leaving a vehicle puts the rider where the vehicle says. */
    @Override
    public void stopRiding() {
        Entity v = getVehicle();
        super.stopRiding();
        if (v != null && v != getVehicle()) {
            Vec3 at = v.getDismountLocationForPassenger(this);
            moveTo(at.x, at.y, at.z, getYRot(), getXRot());
        }
    }
}
