// Stand-in for the Territoires mod, written from the compat code's calls: a nation's machine at a block, with the
// stock of a warehouse.
package fr.beltavan.territoires.nation;

import net.minecraft.world.SimpleContainer;

import org.jetbrains.annotations.Nullable;

public final class Machine {
    public enum Type {
        /** Station warehouse: holds the goods that freight runs load and unload. */
        ENTREPOT;

        public boolean isWarehouse() {
            return this == ENTREPOT;
        }
    }

    /** Stacks a warehouse holds. */
    static final int WAREHOUSE_SLOTS = 54;

    public final Type type;
    /** Block position, as BlockPos.asLong(). */
    public final long pos;
    /** The stock, for warehouses; null for other machines. */
    @Nullable
    public final SimpleContainer inventory;

    public Machine(Type type, long pos) {
        this.type = type;
        this.pos = pos;
        this.inventory = type.isWarehouse() ? new SimpleContainer(WAREHOUSE_SLOTS) : null;
    }
}
