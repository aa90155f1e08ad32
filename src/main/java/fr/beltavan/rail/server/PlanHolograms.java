package fr.beltavan.rail.server;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.network.PlanHologramPayload;
import fr.beltavan.rail.network.PlanPricesPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Hologrammes de tracé : le tracé en cours d'un joueur est envoyé à lui-même
 * et aux joueurs de sa nation. À la connexion, un joueur reçoit les tarifs
 * de plan et les hologrammes visibles pour lui.
 */
public final class PlanHolograms {

    private PlanHolograms() {
    }

    private record Holo(@Nullable String nation, PlanHologramPayload payload) {
    }

    private static final Map<UUID, Holo> ALL = new HashMap<>();

    /** Publie le tracé d'un joueur. {@code marks} est parallèle aux points ;
     *  d'une autre longueur, il est remplacé par des marques nulles. */
    public static void publish(ServerPlayer p, int kind, boolean ok,
                               List<Vec3> path,
                               byte[] marks) {
        int[] xyz = new int[path.size() * 3];
        for (int i = 0; i < path.size(); i++) {
            var q = path.get(i);
            xyz[3 * i] = (int) Math.floor(q.x);
            xyz[3 * i + 1] = (int) Math.round(q.y * 4);
            xyz[3 * i + 2] = (int) Math.floor(q.z);
        }
        byte[] m = marks.length == path.size() ? marks : new byte[path.size()];
        String nation = NationsHook.get().nationOf(p);
        var pl = new PlanHologramPayload(p.getUUID(), p.getGameProfile().getName(), kind, ok, xyz, m);
        var old = ALL.put(p.getUUID(), new Holo(nation, pl));
        if (old != null && !Objects.equals(old.nation(), nation)) {
            send(p.server, old.nation(), p, PlanHologramPayload.removal(p.getUUID()));
        }
        send(p.server, nation, p, pl);
    }

    /** Retire l'hologramme du joueur. */
    public static void remove(ServerPlayer p) {
        var old = ALL.remove(p.getUUID());
        if (old != null) send(p.server, old.nation(), p, PlanHologramPayload.removal(p.getUUID()));
    }

    /** Connexion : tarifs de plan + hologrammes du joueur et de sa nation. */
    public static void onLogin(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, new PlanPricesPayload(
                RailConfig.MAP_PRICE_RAIL.get(), RailConfig.MAP_PRICE_ROAD.get(),
                RailConfig.MAP_TUNNEL_PRICE.get(),
                RailConfig.MAP_MAX_LENGTH.get(),
                RailConfig.TRACK_MIN_RADIUS.get(),
                RailConfig.ROAD_MIN_RADIUS.get()));
        String nation = NationsHook.get().nationOf(p);
        for (var e : ALL.entrySet()) {
            if (e.getKey().equals(p.getUUID()) || (nation != null && nation.equals(e.getValue().nation()))) {
                PacketDistributor.sendToPlayer(p, e.getValue().payload());
            }
        }
    }

    /** Déconnexion : l'hologramme est retiré. */
    public static void onLogout(ServerPlayer p) {
        remove(p);
    }

    public static void clear() {
        ALL.clear();
    }

    /** Envoie {@code pl} à {@code owner} et aux joueurs de {@code nation}.
     *  Sans nation, seul {@code owner} le reçoit. */
    private static void send(MinecraftServer server, @Nullable String nation, ServerPlayer owner,
                             PlanHologramPayload pl) {
        var h = NationsHook.get();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp == owner || (nation != null && nation.equals(h.nationOf(sp)))) {
                PacketDistributor.sendToPlayer(sp, pl);
            }
        }
    }
}
