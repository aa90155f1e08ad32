package fr.beltavan.rail.block;

import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.CargoRules;
import fr.beltavan.rail.core.RailLine;
import fr.beltavan.rail.core.Spline;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.registry.ModBlockEntities;
import fr.beltavan.rail.server.RailManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Quai de chargement (objets) ou poste de remplissage (fluides) : garde son stock et, toutes les
 * demi-secondes, charge le wagon arrêté juste à côté ou le vide dans le quai (mode UNLOAD).
 * Les objets passent par la soute du wagon dans la limite de ce qu'il accepte, les fluides par
 * sa citerne ; la charge affichée du wagon est ensuite recalculée.
 */
public class CargoLoaderBlockEntity extends BlockEntity {

    /** Cases du quai : les deux rangées de sa vue coffre. */
    public static final int SLOTS = 18;
    /** Cuve du poste, en mB. */
    public static final int TANK = 32_000;
    /** Un transfert toutes les 10 ticks. */
    private static final int PERIOD = 10;
    /** Par transfert : une pile d'objets, ou 2 m³ de fluide. */
    private static final int ITEMS_PER_PASS = 64;
    private static final int FLUID_PER_PASS = 2_000;
    /** Écart latéral max (blocs) entre l'axe du wagon et le centre du quai. */
    private static final double REACH = 3.6;

    /** false = quai à objets ; true = poste à fluides (selon le bloc). */
    public final boolean fluid;

    private final SimpleContainer items = new SimpleContainer(SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            CargoLoaderBlockEntity.this.setChanged();
        }
    };

    private final FluidTank tank = new FluidTank(TANK) {
        @Override
        protected void onContentsChanged() {
            CargoLoaderBlockEntity.this.setChanged();
        }
    };

    private final IItemHandler itemHandler = new InvWrapper(items);

    private int cooldown;
    /** Dernier constat du transfert, repris dans l'état affiché. */
    private String note = "en attente d'un wagon";

    /** Wagon à quai : train et rang de la voiture. */
    private record Berth(TrainState train, int car) {}

    public CargoLoaderBlockEntity(BlockPos pos, BlockState state) {
        super(isFluid(state) ? ModBlockEntities.FLUID_LOADER.get() : ModBlockEntities.ITEM_LOADER.get(), pos, state);
        this.fluid = isFluid(state);
    }

    private static boolean isFluid(BlockState state) {
        return state.getBlock() instanceof CargoLoaderBlock b && b.fluid;
    }

    public SimpleContainer items() {
        return items;
    }

    public FluidTank tank() {
        return tank;
    }

    public IItemHandler itemHandler() {
        return itemHandler;
    }

    private boolean unloading() {
        return getBlockState().getValue(CargoLoaderBlock.UNLOAD);
    }

    public void serverTick() {
        if (level == null || ++cooldown < PERIOD) return;
        cooldown = 0;
        RailManager m = RailManager.get();
        if (m == null || level.dimension() != Level.OVERWORLD) {
            note = "hors du réseau ferré (Overworld seulement)";
            return;
        }
        Berth b = berth(m);
        if (b == null) {
            note = fluid ? "aucun wagon-citerne arrêté à côté" : "aucun wagon arrêté à côté";
            return;
        }
        boolean unload = unloading();
        String car = (fluid ? "wagon-citerne" : "wagon") + " du train #" + b.train().id;
        int moved = fluid ? moveFluid(m, b, unload) : moveItems(m, b, unload);
        if (moved == 0) {
            note = car + " : " + idle(m, b, unload);
            return;
        }
        note = car + (unload ? " : déchargement en cours" : " : chargement en cours");
        // un train en gare attend la fin du transfert
        m.holdTrain(b.train().id);
        TrainCarEntity[] live = m.liveCars(b.train().id);
        if (live != null && b.car() < live.length && live[b.car()] != null) m.refreshLoad(live[b.car()]);
    }

    /** Le wagon arrêté le plus proche dont la caisse longe le quai, du bon genre ; null si aucun. */
    @Nullable
    private Berth berth(RailManager m) {
        Vec3 c = Vec3.atCenterOf(worldPosition);
        Berth best = null;
        double bd = Double.MAX_VALUE;
        for (TrainState t : m.allTrains()) {
            if (t.speed > 0.001) continue;
            RailLine l = m.data().lines.get(t.lineId);
            if (l == null || l.spline() == null) continue;
            Spline sp = l.spline();
            for (int i = 0; i < t.cars.length; i++) {
                CarType ct = t.cars[i];
                if (fluid ? !ct.isTank() : !ct.hasStorage()) continue;
                Vec3 p = m.carPos(t, i);
                if (p == null || Math.abs(p.y - c.y) > 3) continue;
                double dx = c.x - p.x, dz = c.z - p.z;
                double d = dx * dx + dz * dz;
                if (d >= bd || Math.sqrt(d) > ct.length / 2 + REACH) continue;
                // quai dans le repère de la caisse : le long de l'axe, puis de côté
                Vec3 dir = sp.tangentAt(sp.nearestS(p));
                double h = Math.hypot(dir.x, dir.z);
                if (h < 1e-6) continue;
                double along = (dx * dir.x + dz * dir.z) / h;
                double side = Math.abs(dx * dir.z - dz * dir.x) / h;
                if (Math.abs(along) > ct.length / 2 || side > REACH) continue;
                best = new Berth(t, i);
                bd = d;
            }
        }
        return best;
    }

    /** Objets : au plus une pile par passe, le chargement suivant les règles du wagon. */
    private int moveItems(RailManager m, Berth b, boolean unload) {
        SimpleContainer box = m.data().storageFor(b.train().id, b.car());
        CarType.Cargo cargo = b.train().cars[b.car()].cargo();
        SimpleContainer from = unload ? box : items;
        SimpleContainer to = unload ? items : box;
        int left = ITEMS_PER_PASS;
        for (int s = 0; s < from.getContainerSize() && left > 0; s++) {
            ItemStack st = from.getItem(s);
            if (st.isEmpty() || (!unload && !CargoRules.accepts(cargo, st))) continue;
            int n = Math.min(left, st.getCount());
            int put = n - to.addItem(st.copyWithCount(n)).getCount();
            if (put <= 0) continue;
            // la pile est celle du conteneur : la réduire la retire de sa case
            st.shrink(put);
            left -= put;
        }
        int moved = ITEMS_PER_PASS - left;
        if (moved > 0) from.setChanged();
        return moved;
    }

    /** Fluides : au plus 2 m³ par passe, ce que la destination accepte vraiment. */
    private int moveFluid(RailManager m, Berth b, boolean unload) {
        FluidTank car = m.data().fluidFor(b.train().id, b.car());
        FluidTank from = unload ? car : tank;
        FluidTank to = unload ? tank : car;
        FluidStack offer = from.drain(FLUID_PER_PASS, IFluidHandler.FluidAction.SIMULATE);
        if (offer.isEmpty()) return 0;
        int put = to.fill(offer, IFluidHandler.FluidAction.EXECUTE);
        if (put > 0) from.drain(put, IFluidHandler.FluidAction.EXECUTE);
        return put;
    }

    /** Pourquoi rien n'a bougé. */
    private String idle(RailManager m, Berth b, boolean unload) {
        if (fluid) {
            FluidTank car = m.data().fluidFor(b.train().id, b.car());
            if (unload) return car.isEmpty() ? "citerne vide" : "cuve du poste pleine ou d'un autre fluide";
            return tank.isEmpty() ? "cuve du poste vide" : "citerne pleine ou d'un autre fluide";
        }
        if (unload) return m.data().storageFor(b.train().id, b.car()).isEmpty() ? "wagon vide" : "quai plein";
        if (items.isEmpty()) return "rien à charger";
        CarType.Cargo cargo = b.train().cars[b.car()].cargo();
        for (int s = 0; s < items.getContainerSize(); s++) {
            ItemStack st = items.getItem(s);
            if (!st.isEmpty() && CargoRules.accepts(cargo, st)) return "wagon plein";
        }
        return CargoRules.refusal(cargo);
    }

    /** Ligne d'état : nom selon le mode, stock, dernier transfert. */
    public String status() {
        boolean unload = unloading();
        String name = fluid ? (unload ? "Poste de vidange" : "Poste de remplissage")
                : (unload ? "Quai de déchargement" : "Quai de chargement");
        String stock;
        if (fluid) {
            stock = tank.isEmpty() ? String.format("cuve vide (0 / %d m³)", TANK / 1000)
                    : String.format("%s %.1f / %d m³", tank.getFluid().getHoverName().getString(),
                            tank.getFluidAmount() / 1000.0, TANK / 1000);
        } else {
            int n = 0;
            for (int s = 0; s < items.getContainerSize(); s++) n += items.getItem(s).getCount();
            stock = n + " objets en stock";
        }
        return name + " — " + stock + " — " + note;
    }

    /** Signal de comparateur 0..15 : remplissage de la cuve ou des cases. */
    public int signal() {
        if (fluid) {
            return tank.isEmpty() ? 0 : 1 + (int) Math.floor(14.0 * tank.getFluidAmount() / tank.getCapacity());
        }
        float f = 0;
        boolean any = false;
        for (int s = 0; s < items.getContainerSize(); s++) {
            ItemStack st = items.getItem(s);
            if (st.isEmpty()) continue;
            f += (float) st.getCount() / st.getMaxStackSize();
            any = true;
        }
        return any ? 1 + (int) Math.floor(14.0 * f / items.getContainerSize()) : 0;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.put("Items", items.createTag(reg));
        CompoundTag t = new CompoundTag();
        tank.writeToNBT(reg, t);
        tag.put("Tank", t);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        items.fromTag(tag.getList("Items", Tag.TAG_COMPOUND), reg);
        tank.readFromNBT(reg, tag.getCompound("Tank"));
    }
}
