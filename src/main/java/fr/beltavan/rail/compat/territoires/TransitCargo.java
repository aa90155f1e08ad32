package fr.beltavan.rail.compat.territoires;

import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.server.RailManager;
import fr.beltavan.territoires.fret.FreightRun;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Shows the goods of a freight car in transit as a chest. Anything taken out
 * is removed from the wagon and reported to the owning nation as pillage.
 */
final class TransitCargo {

    private TransitCargo() {}

    /** Last pillage alert per run — one per run per minute, not spam. */
    private static final Map<UUID, Long> WARNED = new HashMap<>();

    /**
     * Opens the goods of car {@code car} of {@code t}'s freight run for
     * {@code p}. Returns whether the car belonged to a freight run.
     */
    static boolean open(ServerPlayer p, TrainState t, int car) {
        NationData d = NationData.get(p.server);
        FreightRun run = null;
        for (FreightRun r : d.runs()) {
            if (r.id.toString().equals(t.freightRun)) run = r;
        }
        if (run == null) return false;

        // The car's position among the train's freight cars is the wagon index.
        List<Integer> fc = FreightTrains.freightCars(t);
        int idx = fc.indexOf(car);
        if (idx < 0) return false;
        FreightRun.Wagon wagon = null;
        for (FreightRun.Wagon w : run.wagons) if (w.index == idx) wagon = w;

        Nation from = d.byId(run.nation);
        String owner = from == null ? "?" : from.shortName();
        if (wagon == null) {
            p.displayClientMessage(
                    Component.literal("Wagon vide (tournée de " + owner + ")"), true);
            return true;
        }
        View view = new View(wagon, p.server, run.id, run.nation, owner);
        p.openMenu(new SimpleMenuProvider((id, inv, pl) -> new Menu(id, inv, view),
                Component.literal("Marchandises en transit — " + owner)));
        return true;
    }

    /**
     * One wagon's goods, exposed live: taking out decrements the wagon and
     * alerts its owner. Nothing can be put in.
     */
    static final class View implements Container {

        final FreightRun.Wagon wagon;
        final MinecraftServer server;
        final UUID run;
        final UUID nation;
        final String owner;

        View(FreightRun.Wagon w, MinecraftServer server, UUID run, UUID nation, String owner) {
            this.wagon = w; this.server = server; this.run = run; this.nation = nation;
            this.owner = owner;
        }

        private ItemStack at(int i) {
            return i < wagon.cargo.size() ? wagon.cargo.get(i).stack : ItemStack.EMPTY;
        }

        @Override public int getContainerSize() { return 54; }

        @Override
        public boolean isEmpty() {
            return wagon.cargo.stream().allMatch(c -> c.stack.isEmpty());
        }

        @Override public ItemStack getItem(int i) { return at(i); }

        @Override
        public ItemStack removeItem(int i, int n) {
            ItemStack s = at(i);
            if (s.isEmpty()) return ItemStack.EMPTY;
            taken(Math.min(s.getCount(), n));
            return s.split(n);
        }

        @Override
        public ItemStack removeItemNoUpdate(int i) {
            ItemStack s = at(i);
            if (s.isEmpty()) return ItemStack.EMPTY;
            ItemStack out = s.copy();
            taken(s.getCount());
            s.setCount(0);
            return out;
        }

        @Override
        public void setItem(int i, ItemStack st) {
            ItemStack s = at(i);
            if (s.isEmpty()) return;
            if (st.isEmpty()) {
                taken(s.getCount());
                s.setCount(0);
            } else if (ItemStack.isSameItemSameComponents(s, st)
                    && st.getCount() < s.getCount()) {
                taken(s.getCount() - st.getCount());
                s.setCount(st.getCount());
            }
        }

        @Override public void setChanged() { NationData.get(server).setDirty(); }
        @Override
        public boolean stillValid(Player p) {
            RailManager m = RailManager.get();
            if (m == null) return false;
            for (TrainState t : m.allTrains()) {
                if (!run.toString().equals(t.freightRun)) continue;
                for (int car : FreightTrains.freightCars(t)) {
                    // Within reach of the car along its whole length: it may be opened from one end.
                    Vec3 c = m.carPos(t, car);
                    if (c != null && p.canInteractWithBlock(BlockPos.containing(c),
                            Container.DEFAULT_DISTANCE_BUFFER + t.cars[car].length / 2)) return true;
                }
            }
            return false;
        }
        @Override public void clearContent() { /* never destroy the player's goods */ }

        // Any taking counts as pillage: the owning nation's online members are
        // alerted, at most once a minute per run.
        void taken(int n) {
            if (n <= 0) return;
            NationData.get(server).setDirty();
            long now = System.currentTimeMillis();
            Long last = WARNED.get(run);
            if (last != null && now - last < 60_000L) return;
            WARNED.put(run, now);
            RailManager m = RailManager.get();
            String where = "";
            if (m != null) {
                for (TrainState t : m.allTrains()) {
                    if (!t.freightRun.equals(run.toString())) continue;
                    Vec3 c = m.carPos(t, 0);
                    if (c != null) where = " près de " + BlockPos.containing(c).getX() + ", "
                            + BlockPos.containing(c).getZ();
                }
            }
            Nation victim = NationData.get(server).byId(nation);
            if (victim == null) return;
            Component msg = Component.literal(
                    "⚠ Votre train de fret est pillé" + where + " !")
                    .withStyle(ChatFormatting.RED);
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                if (victim.isMember(sp.getUUID())) sp.sendSystemMessage(msg);
            }
        }
    }

    /** A take-only chest over the live view. */
    static final class Menu extends ChestMenu {

        private final View view;

        Menu(int id, Inventory inv, View view) {
            super(MenuType.GENERIC_9x6, id, inv, view, 6);
            this.view = view;
            // Replace the chest slots with ones that accept nothing.
            int own = view.getContainerSize();
            for (int i = 0; i < own; i++) {
                Slot old = slots.get(i);
                Slot s = new Slot(view, old.getContainerSlot(), old.x, old.y) {
                    @Override public boolean mayPlace(ItemStack st) { return false; }
                };
                s.index = i;
                slots.set(i, s);
            }
        }

        @Override
        public ItemStack quickMoveStack(Player p, int index) {
            if (index >= view.getContainerSize()) return ItemStack.EMPTY; // nothing in
            ItemStack live = view.getItem(index);
            int before = live.getCount();
            ItemStack r = super.quickMoveStack(p, index);
            view.taken(before - live.getCount());
            return r;
        }
    }
}
