// Stand-in for the Territoires mod, written from the compat code's calls: a nation, its members and ranks,
// researched unlocks, treasury and machines.
package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.country.RegimeType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Nation {
    public final UUID id;
    /** Country key, e.g. "france". */
    public final String country;
    public final RegimeType regime;
    public String name;
    /** Member → player name. */
    public final Map<UUID, String> members = new LinkedHashMap<>();
    public final Map<UUID, Rank> ranks = new HashMap<>();
    /** Research done (unlock ids). */
    public final Set<String> unlocks = new HashSet<>();
    public double treasury;
    /** When the treasury was last brought up to date (Money.settle), epoch ms. */
    public long settled;
    /** Machines by block position (BlockPos.asLong()). */
    public final Map<Long, Machine> machines = new LinkedHashMap<>();

    Nation(UUID id, String country, RegimeType regime, String name) {
        this.id = id;
        this.country = country;
        this.regime = regime;
        this.name = name;
    }

    public boolean isMember(UUID player) {
        return members.containsKey(player);
    }

    /** The name as shown in short labels: cut to 16 characters. */
    public String shortName() {
        return name.length() <= 16 ? name : name.substring(0, 15) + "…";
    }

    /** Is the player a member with this rank or a higher one? */
    public boolean atLeast(UUID player, Rank rank) {
        Rank r = ranks.get(player);
        return isMember(player) && r != null && r.compareTo(rank) >= 0;
    }
}
