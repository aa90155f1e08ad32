// Stand-in for the Territoires mod, written from the compat code's calls: a nation's treasury, which grows with
// its members' taxes and pays its machines' upkeep as time passes.
package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.nation.Nation;

import java.util.Locale;

public final class Money {
    private Money() {}

    /** Taxes one member brings in, per hour. */
    private static final double TAX_PER_MEMBER_HOUR = 50;
    /** Upkeep of one machine, per hour. */
    private static final double UPKEEP_PER_MACHINE_HOUR = 5;

    /** The treasury as it stands at {@code now}: the settled amount plus the balance of the hours since. */
    private static double balance(Nation n, long now) {
        double hours = Math.max(0, now - n.settled) / 3_600_000.0;
        return n.treasury + hours * (TAX_PER_MEMBER_HOUR * n.members.size()
                - UPKEEP_PER_MACHINE_HOUR * n.machines.size());
    }

    /** Does the treasury, as it stands at {@code now}, cover the amount? */
    public static boolean canAfford(Nation n, double amount, long now) {
        return balance(n, now) >= amount;
    }

    /** Brings the treasury up to {@code now}: taxes in, upkeep out since the last settling. */
    public static void settle(Nation n, long now) {
        if (now <= n.settled) return;
        n.treasury = balance(n, now);
        n.settled = now;
    }

    /** "12 500 écus". */
    public static String fmt(double amount) {
        return String.format(Locale.ROOT, "%,.0f", amount).replace(',', ' ') + " écus";
    }
}
