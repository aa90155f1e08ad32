// Stand-in for the Territoires mod, written from the compat code's calls: protection of the nations' territory.
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ProtectionEvents {
    private ProtectionEvents() {}

    /** May the player build or break at {@code pos}? A chunk of the overworld holding a nation's machine is that
     *  nation's territory, where only its members may act; anywhere else is free. */
    public static boolean canAct(ServerPlayer p, ServerLevel level, BlockPos pos) {
        if (level != level.getServer().overworld()) return true;
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        for (Nation n : NationData.get(level.getServer()).all()) {
            for (Machine m : n.machines.values()) {
                BlockPos q = BlockPos.of(m.pos);
                if (q.getX() >> 4 == cx && q.getZ() >> 4 == cz) return n.isMember(p.getUUID());
            }
        }
        return true;
    }
}
