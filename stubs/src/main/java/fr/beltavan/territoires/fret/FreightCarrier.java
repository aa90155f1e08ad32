// Stand-in for the Territoires mod, written from the compat code's calls: what carries freight runs between
// warehouses (quays). Territoires has a virtual train; another mod may set a carrier of real trains.
package fr.beltavan.territoires.fret;

import fr.beltavan.territoires.Config;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface FreightCarrier {
    /** Slots of each wagon ready at the quay, in train order; empty if no train is there. */
    List<Integer> wagonsAtQuay(ServerLevel level, BlockPos quay);

    /** Can the carrier go from quay a to quay b? */
    boolean linked(ServerLevel level, BlockPos a, BlockPos b);

    /** Length of the way from a to b, in blocks. */
    double distance(ServerLevel level, BlockPos a, BlockPos b);

    /** Can a player drive it (manual runs)? */
    default boolean canDrive() {
        return false;
    }

    /** Does it report its arrivals itself (FreightService.arrived)? If not, the timetable decides them. */
    default boolean reportsArrivals() {
        return false;
    }

    String name();

    /** Sets the train carrier (null puts back the virtual train). */
    static void setTrain(FreightCarrier carrier) {
        Holder.train = carrier;
    }

    /** The train carrier in use. */
    static FreightCarrier train() {
        FreightCarrier c = Holder.train;
        if (c != null) return c;
        if (Holder.virtual == null) {
            Holder.virtual = virtual("Train virtuel", Config.get(Config.WAGONS), Config.get(Config.WAGON_SLOTS));
        }
        return Holder.virtual;
    }

    /** A train always at every quay, with {@code wagons} wagons of {@code slots} slots, that goes anywhere in a
     *  straight line. */
    static FreightCarrier virtual(String name, int wagons, int slots) {
        return new FreightCarrier() {
            @Override
            public List<Integer> wagonsAtQuay(ServerLevel level, BlockPos quay) {
                return Collections.nCopies(wagons, slots);
            }

            @Override
            public boolean linked(ServerLevel level, BlockPos a, BlockPos b) {
                return true;
            }

            @Override
            public double distance(ServerLevel level, BlockPos a, BlockPos b) {
                return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
            }

            @Override
            public String name() {
                return name;
            }
        };
    }

    /** Holds the carrier set (interface fields cannot change). */
    final class Holder {
        static volatile FreightCarrier train;
        static FreightCarrier virtual;

        private Holder() {}
    }
}
