/*
 * Runs a workbench that builds one chosen item at a time: a player picks a recipe with select(),
 * then serverTick() pulls matching parts from the 18 input slots into a per-need delivered count,
 * remembering every taken stack in consumed. Once all needs are met the game time is stamped in
 * start. After durationTicks the result goes into the single output slot if it is empty, and all
 * progress resets. cancel() hands consumed parts back, data exposes progress to the menu, and
 * everything including consumed parts is kept in NBT.
 */
package fr.beltavan.rail.block;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.core.AtelierRecipes;
import fr.beltavan.rail.menu.AtelierMenu;
import fr.beltavan.rail.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.jetbrains.annotations.Nullable;

/** Atelier : assemble un élément à partir des pièces déposées. */
public class AtelierBlockEntity extends BlockEntity implements MenuProvider {

    public static final int INPUT = 18;
    public static final int MAX_NEEDS = 16;
    /** index recette, secondes restantes, état, MAX_NEEDS quantités livrées. */
    public static final int DATA = 3 + MAX_NEEDS;

    /**
     * Values reported in data slot 2: IDLE without a target, COLLECTING while parts are missing,
     * BUILDING while time remains, WAITING_OUTPUT once time is up but the result has not yet been
     * placed.
     */
    public static final int IDLE = 0, COLLECTING = 1, BUILDING = 2, WAITING_OUTPUT = 3;

    /**
     * Both containers forward setChanged to the block entity so any slot change marks it for
     * saving.
     */
    public final SimpleContainer input = new SimpleContainer(INPUT) {
        @Override
        public void setChanged() {
            super.setChanged();
            AtelierBlockEntity.this.setChanged();
        }
    };

    public final SimpleContainer output = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            AtelierBlockEntity.this.setChanged();
        }
    };

    /**
     * CombinedInvWrapper numbers the input slots 0 to 17 and the output slot 18. Input slots
     * refuse extraction and the output slot refuses insertion, so automation can only feed parts
     * and take finished items.
     */
    private final IItemHandler handler = new CombinedInvWrapper(
            new InvWrapper(input) {
                @Override
                public ItemStack extractItem(int slot, int amount, boolean simulate) {
                    return ItemStack.EMPTY;
                }
            },
            new InvWrapper(output) {
                @Override
                public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                    return stack;
                }
            });

    @Nullable
    private Item target;
    /**
     * Parts delivered per recipe need, indexed like r.needs(); only the first MAX_NEEDS needs are
     * tracked.
     */
    private final int[] delivered = new int[MAX_NEEDS];
    /** gameTime à partir duquel l'assemblage court, -1 si en attente des pièces. */
    private long start = -1L;
    /** Ce qui a été consommé depuis les entrées (rendu si on annule). */
    private final List<ItemStack> consumed = new ArrayList<>();
    private int cooldown;

    /**
     * Read-only view for the menu: slot 0 is the recipe index or -1, slot 1 the remaining seconds
     * or -1, slot 2 the state, and slots 3 to 18 mirror delivered; writes are ignored.
     */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            if (i == 0) {
                AtelierRecipes.Recipe r = recipe();
                return r == null ? -1 : r.index();
            }
            if (i == 1) return remainingSeconds();
            if (i == 2) return state();
            return delivered[i - 3];
        }

        @Override
        public void set(int i, int value) {}

        @Override
        public int getCount() {
            return DATA;
        }
    };

    public AtelierBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ATELIER.get(), pos, state);
    }

    public IItemHandler handler() {
        return handler;
    }

    @Nullable
    public AtelierRecipes.Recipe recipe() {
        return AtelierRecipes.byResult(target);
    }

    /** Durée réelle de la recette en ticks (minutes * multiplicateur de config). */
    public static long durationTicks(AtelierRecipes.Recipe r) {
        // If the config spec is not loaded yet, the multiplier falls back to 1.
        double mul = RailConfig.SPEC.isLoaded()
                ? RailConfig.ATELIER_TIME.get() : 1.0D;
        // One minute is 1200 ticks, e.g. 2 minutes with a multiplier of 0.5 gives 1200 ticks; the
        // result never drops below 20 ticks, even with a multiplier of 0.
        return Math.max(20L, Math.round(r.minutes() * 60 * 20 * mul));
    }

    private int state() {
        if (target == null) return IDLE;
        if (start < 0) return COLLECTING;
        return remainingSeconds() > 0 ? BUILDING : WAITING_OUTPUT;
    }

    private int remainingSeconds() {
        AtelierRecipes.Recipe r = recipe();
        if (r == null || start < 0 || level == null) return -1;
        long left = durationTicks(r) - (level.getGameTime() - start);
        // (left + 19) / 20 rounds up to whole seconds, e.g. 21 ticks left shows 2 and 0 shows 0;
        // the value is clamped between 0 and 32000.
        return (int) Math.min(32000, Math.max(0, (left + 19) / 20));
    }

    public void serverTick() {
        // Early exit on 19 of every 20 calls; cooldown resets only on the pass that does the work.
        if (level == null || ++cooldown < 20) return;
        cooldown = 0;
        AtelierRecipes.Recipe r = recipe();
        // A target whose recipe no longer resolves is cancelled, so the consumed parts go back to
        // the input.
        if (target != null && r == null) {
            // recette disparue : on rend tout.
            cancel();
            return;
        }
        if (r == null) return;
        if (start < 0) {
            // Parts may arrive over several passes because delivered keeps the partial counts;
            // start is set only once pull reports every need complete.
            if (pull(r)) {
                start = level.getGameTime();
                level.playSound(null, worldPosition, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.6f, 0.8f);
                setChanged();
            }
            return;
        }
        // Finishing waits for an empty output slot, so a done build stays in WAITING_OUTPUT until
        // the previous result is taken.
        if (level.getGameTime() - start >= durationTicks(r) && output.getItem(0).isEmpty()) {
            output.setItem(0, r.stack());
            target = null;
            start = -1L;
            consumed.clear();
            Arrays.fill(delivered, 0);
            level.playSound(null, worldPosition, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.7f, 1.2f);
            setChanged();
        }
    }

    /** Tire dans les entrées tout ce qui complète encore la recette. Vrai si complet. */
    private boolean pull(AtelierRecipes.Recipe r) {
        // all stays true only if every tracked need reaches its count; moved records whether any
        // stack was touched.
        boolean all = true;
        boolean moved = false;
        for (int k = 0; k < r.needs().size() && k < MAX_NEEDS; k++) {
            AtelierRecipes.Need n = r.needs().get(k);
            // Example: a need of 5 with 2 already delivered asks for 3; a slot holding 4 gives 3
            // and keeps 1.
            int need = n.count() - delivered[k];
            for (int s = 0; s < INPUT && need > 0; s++) {
                ItemStack st = input.getItem(s);
                if (st.isEmpty() || !n.ingredient().test(st)) continue;
                int take = Math.min(need, st.getCount());
                addConsumed(st.copyWithCount(take));
                // getItem returns the container's live stack, so shrinking it removes the parts
                // from the slot itself, and setChanged is called afterwards because shrinking does
                // not notify the container.
                st.shrink(take);
                delivered[k] += take;
                need -= take;
                moved = true;
            }
            if (need > 0) all = false;
        }
        if (moved) {
            input.setChanged();
            setChanged();
        }
        return all;
    }

    /**
     * Merges into an existing entry with the same item and components, so consumed holds one
     * growing stack per kind; new entries are copies, so later changes to the argument do not leak
     * in.
     */
    private void addConsumed(ItemStack st) {
        for (ItemStack c : consumed) {
            if (ItemStack.isSameItemSameComponents(c, st)) {
                c.grow(st.getCount());
                return;
            }
        }
        consumed.add(st.copy());
    }

    /** Action de l'écran : sélectionne l'élément à bâtir. */
    public void select(Player p, int index) {
        // Does nothing for an unknown index or while an order is already active.
        AtelierRecipes.Recipe r = AtelierRecipes.get(index);
        if (r == null) return;
        if (target != null) return; // une commande à la fois
        // The nation check only runs for server players; a refusal is shown in red on the action
        // bar and blocks the order.
        if (p instanceof ServerPlayer sp) {
            String why = NationsHook.get().denyBuild(sp, r.stack());
            if (why != null) {
                p.displayClientMessage(Component.literal(why)
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
        }
        // A new order clears any earlier progress and consumed record.
        target = r.result();
        start = -1L;
        Arrays.fill(delivered, 0);
        consumed.clear();
        setChanged();
        p.displayClientMessage(Component.literal("Atelier : construction de « "
                + r.stack().getHoverName().getString() + " » — déposez les pièces"), true);
    }

    public void cancel() {
        if (level == null) return;
        for (ItemStack c : consumed) {
            ItemStack rest = c.copy();
            // On tente de rendre ; ce qui ne rentre plus tombe par terre.
            while (!rest.isEmpty()) {
                // Parts come back in chunks no larger than the item's max stack size; whatever
                // addItem cannot fit into the input slots is dropped one block above the atelier.
                ItemStack part = rest.split(Math.min(rest.getMaxStackSize(), rest.getCount()));
                ItemStack left = input.addItem(part);
                if (!left.isEmpty()) {
                    Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
                            worldPosition.getZ() + 0.5, left);
                }
            }
        }
        consumed.clear();
        target = null;
        start = -1L;
        Arrays.fill(delivered, 0);
        setChanged();
    }

    /**
     * Spills input, output and every consumed part at the block, splitting consumed stacks to
     * their max stack size.
     */
    public void dropAll() {
        if (level == null) return;
        Containers.dropContents(level, worldPosition, input);
        Containers.dropContents(level, worldPosition, output);
        for (ItemStack c : consumed) {
            ItemStack rest = c.copy();
            while (!rest.isEmpty()) {
                Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                        worldPosition.getZ() + 0.5, rest.split(Math.min(rest.getMaxStackSize(), rest.getCount())));
            }
        }
        consumed.clear();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.put("Input", input.createTag(reg));
        tag.put("Output", output.createTag(reg));
        // The target is stored by its registry id; with no target the key is absent.
        if (target != null) tag.putString("Target", BuiltInRegistries.ITEM.getKey(target).toString());
        tag.putLong("Start", start);
        tag.putIntArray("Delivered", delivered);
        ListTag used = new ListTag();
        // Empty stacks are skipped because ItemStack.save cannot encode an empty stack.
        for (ItemStack c : consumed) if (!c.isEmpty()) used.add(c.save(reg));
        tag.put("Consumed", used);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        input.fromTag(tag.getList("Input", Tag.TAG_COMPOUND), reg);
        output.fromTag(tag.getList("Output", Tag.TAG_COMPOUND), reg);
        // An id that no longer maps to a registered item leaves target null.
        target = tag.contains("Target")
                ? BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(tag.getString("Target"))).orElse(null)
                : null;
        start = tag.getLong("Start");
        // A stored array of another length is cut or zero-padded to MAX_NEEDS entries.
        int[] d = tag.getIntArray("Delivered");
        Arrays.fill(delivered, 0);
        System.arraycopy(d, 0, delivered, 0, Math.min(d.length, MAX_NEEDS));
        consumed.clear();
        for (Tag t : tag.getList("Consumed", Tag.TAG_COMPOUND)) {
            ItemStack.parse(reg, t).ifPresent(consumed::add);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.paxrail.atelier");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
        return new AtelierMenu(id, inv, this);
    }
}
