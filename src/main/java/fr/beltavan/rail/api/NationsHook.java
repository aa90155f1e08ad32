/*
 * Defines the server-side hooks this mod asks for nation membership, management rights, build
 * permission and the billing of works, with defaults that allow everything and make works free.
 * Callers fetch the active implementation through get(), while set() swaps it for every caller at
 * once. Passing null to set() puts DEFAULT back, so get() never returns null.
 */
package fr.beltavan.rail.api;

import fr.beltavan.rail.RailConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface NationsHook {

    /** @return nom interne de la nation du joueur, ou null. */
    @Nullable
    String nationOf(ServerPlayer player);

    /** Le joueur a-t-il les droits de gestion pour cette nation ? */
    boolean canManage(ServerPlayer player, String nation);

    /** Le joueur peut-il construire à cet endroit ? Défaut : oui. */
    default boolean canBuildAt(ServerPlayer player, BlockPos pos) {
        return true;
    }

    /** Nom affiché de la nation. Nom interne par défaut. */
    default String displayName(String nation) {
        return nation;
    }

    /** Plafond de rames de la nation. Défaut = MAX_TRAINS_PER_NATION. */
    default int maxTrains(String nation) {
        return RailConfig.MAX_TRAINS_PER_NATION.get();
    }

    /**
     * Vérifie si le joueur peut bâtir cet élément.
     * Sinon : message clair au joueur. null = autorisé. Défaut = autorisé.
     */
    @Nullable
    default String denyBuild(ServerPlayer player, ItemStack result) {
        return null;
    }

    /** Le joueur peut-il commander les projets de chantier ? */
    default boolean canOrderWorks(ServerPlayer player) {
        // Permission level 2 is the vanilla operator level, so by default only operators may order
        // works.
        return player.hasPermissions(2); // défaut : OP
    }

    /**
     * Facture le montant des travaux au joueur.
     * Retourne null si facturé, sinon le motif de refus. Défaut : gratuit.
     */
    @Nullable
    default String payWorks(ServerPlayer player, double amount) {
        return null;
    }

    /** Rembourse un montant de travaux. Défaut : rien. */
    default void refundWorks(ServerPlayer player, double amount) {}

    /** Libellé monétaire. */
    default String money(double amount) {
        // Rounds to whole units with locale grouping, e.g. 1234567.8 becomes "1,234,568" in an
        // English locale.
        return String.format("%,.0f", amount);
    }

    /**
     * Fallback used when no hook is installed: every player belongs to the single nation "admin",
     * and only players with permission level 2 may manage it.
     */
    NationsHook DEFAULT = new NationsHook() {
        @Override
        public String nationOf(ServerPlayer player) {
            return "admin";
        }

        @Override
        public boolean canManage(ServerPlayer player, String nation) {
            return player.hasPermissions(2);
        }
    };

    /**
     * Interface fields are implicitly final, so the replaceable hook lives in this nested class to
     * stay assignable.
     */
    final class Holder {
        // volatile : set() et get() peuvent être appelés depuis des threads différents
        static volatile NationsHook hook = DEFAULT;

        private Holder() {}
    }

    static void set(NationsHook hook) {
        Holder.hook = hook == null ? DEFAULT : hook;
    }

    static NationsHook get() {
        return Holder.hook;
    }
}
