/*
 * Connects paxRail to the Territoires nation system. `init` installs a `NationsHook`, a freight
 * carrier and the handler for opening freight cars in transit, then adds a freight tick and
 * command registration to the game bus. Nation ids stored by paxRail are nation UUID strings, and
 * "admin" stands for operators who belong to no nation. The helper `nation()` resolves these ids
 * and returns null for "admin", blank or malformed ids. The `Nations` hook reads `NationData` to
 * answer permission, naming and train-limit questions. `payWorks` and `refundWorks` change a
 * nation's treasury and mark that data dirty.
 */
package fr.beltavan.rail.compat.territoires;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.server.RailManager;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.event.ProtectionEvents;
import fr.beltavan.territoires.event.ResearchGates;
import fr.beltavan.territoires.fret.FreightCarrier;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Branches every Territoires seam into paxRail.
 */
public final class TerritoiresCompat {

    private TerritoiresCompat() {}

    public static void init(IEventBus game) {
        NationsHook.set(new Nations());
        // Freight trains are carried through Territoires' freight carrier.
        FreightCarrier.setTrain(new FreightTrains.Carrier());
        // Opening a freight car in transit shows the goods it carries.
        RailManager.freightCargo = TransitCargo::open;
        // The check fires on post ticks where the tick count modulo 20 is 7, for example ticks 7,
        // 27 and 47.
        game.addListener(ServerTickEvent.Post.class, e -> {
            // Once a second.
            if (e.getServer().getTickCount() % 20 == 7) {
                FreightTrains.tick(e.getServer());
            }
        });
        game.addListener(RegisterCommandsEvent.class,
                e -> CommerceDemo.register(e.getDispatcher()));
    }

    /** paxRail's stored nation id (nation UUID) → Territoires' {@link Nation}. */
    @Nullable
    static Nation nation(MinecraftServer server, String id) {
        // "admin" is not a real nation, so it resolves to null, just like a missing id; callers
        // treat null as "no Territoires nation".
        if (id == null || id.isEmpty() || "admin".equals(id)) return null;
        try {
            return NationData.get(server).byId(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * This is null when no server is running, which is why `displayName` and `maxTrains` check it
     * before resolving a nation.
     */
    @Nullable
    static MinecraftServer server() { return ServerLifecycleHooks.getCurrentServer(); }

    static final class Nations implements NationsHook {

        @Override
        public String nationOf(ServerPlayer p) {
            Nation n = NationData.get(p.server).ofPlayer(p.getUUID());
            if (n != null) return n.id.toString();
            // Operators without a nation act as "admin".
            return p.hasPermissions(2) ? "admin" : null;
        }

        @Override
        public boolean canManage(ServerPlayer p, String nation) {
            // Operators may manage any id, including "admin". For everyone else, "admin" or an
            // unknown id resolves to null, so the answer is false.
            if (p.hasPermissions(2)) return true;
            Nation n = nation(p.server, nation);
            return n != null && n.isMember(p.getUUID());
        }

        @Override
        public boolean canBuildAt(ServerPlayer p, BlockPos pos) {
            return ProtectionEvents.canAct(p, p.serverLevel(), pos);
        }

        @Override
        public String displayName(String nation) {
            if ("admin".equals(nation)) return "l'administration";
            MinecraftServer s = server();
            Nation n = s == null ? null : nation(s, nation);
            // With no server or no known nation, the raw stored id is shown as it is.
            return n == null ? nation : n.shortName();
        }

        @Override
        public int maxTrains(String nation) {
            // The config base is raised by the bonus only for nations holding the
            // "train_supplementaire" unlock. For example, a base of 3 and a bonus of 2 give such a
            // nation 5.
            int max = RailConfig.MAX_TRAINS_PER_NATION.get();
            MinecraftServer s = server();
            Nation n = s == null ? null : nation(s, nation);
            if (n != null && n.unlocks.contains("train_supplementaire")) {
                max += RailConfig.TERR_TRAIN_BONUS.get();
            }
            return max;
        }

        @Override
        public boolean canOrderWorks(ServerPlayer p) {
            if (p.hasPermissions(2)) return true;
            Nation n = NationData.get(p.server).ofPlayer(p.getUUID());
            // Non-operators need a nation and a rank of at least `MINISTRE` in it.
            return n != null && n.atLeast(p.getUUID(), Rank.MINISTRE);
        }

        @Override
        @Nullable
        public String payWorks(ServerPlayer p, double amount) {
            // Returns null on success or a message to show on refusal. An operator without a
            // nation pays nothing and succeeds.
            NationData d = NationData.get(p.server);
            Nation n = d.ofPlayer(p.getUUID());
            if (n == null) {
                return p.hasPermissions(2) ? null : "Tu n'appartiens à aucune nation";
            }
            long now = System.currentTimeMillis();
            if (!Money.canAfford(n, amount, now)) {
                return "Caisses de l'État insuffisantes : " + Money.fmt(n.treasury)
                        + " pour " + Money.fmt(amount);
            }
            // The same instant used by `canAfford` is passed to `settle` before the amount is
            // subtracted. `setDirty` makes the new treasury persist.
            Money.settle(n, now);
            n.treasury -= amount;
            d.setDirty();
            return null;
        }

        @Override
        public void refundWorks(ServerPlayer p, double amount) {
            NationData d = NationData.get(p.server);
            Nation n = d.ofPlayer(p.getUUID());
            // Players without a nation and non-positive amounts are ignored, so an operator who
            // paid nothing in `payWorks` gets nothing back.
            if (n == null || amount <= 0) return;
            Money.settle(n, System.currentTimeMillis());
            n.treasury += amount;
            d.setDirty();
        }

        @Override
        public String money(double amount) {
            return Money.fmt(amount);
        }

        @Override
        @Nullable
        public String denyBuild(ServerPlayer p, ItemStack result) {
            // `denied` returns null when the item is allowed. Only messages containing the exact
            // phrase "Recherche requise" are reworded.
            String why = ResearchGates.denied(p, ResearchGates.itemKey(result), false);
            // Reword for this context: the flow blocked is building/crafting.
            return why == null ? null
                    : why.replace("Recherche requise", "Construction impossible : recherche requise");
        }
    }
}
