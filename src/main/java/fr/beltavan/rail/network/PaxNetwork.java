/*
 * Registers every custom packet under protocol version "1", pairing each type with its codec and
 * handler. Client-bound handlers feed the client caches: lines, trains, segments, plans,
 * holograms, prices, roads and map-plan replies. Server-bound handlers take driver input, map
 * plans and workshop actions, and each first checks that the sender is a ServerPlayer. register
 * must run during RegisterPayloadHandlersEvent, before any of these packets is sent.
 */
package fr.beltavan.rail.network;

import fr.beltavan.rail.block.AtelierBlockEntity;
import fr.beltavan.rail.client.ClientPlanHolos;
import fr.beltavan.rail.client.ClientRailData;
import fr.beltavan.rail.client.ClientRoads;
import fr.beltavan.rail.client.ClientTrackNet;
import fr.beltavan.rail.client.MapPlanClient;
import fr.beltavan.rail.entity.RoadPaverEntity;
import fr.beltavan.rail.menu.AtelierMenu;
import fr.beltavan.rail.server.MapPlanner;
import fr.beltavan.rail.server.RailManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Enregistrement des canaux réseau. */
public final class PaxNetwork {

    private PaxNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string, or the connection is refused.
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(LineSyncPayload.TYPE, LineSyncPayload.STREAM_CODEC,
            (payload, ctx) -> ClientRailData.onLine(payload));
        r.playToClient(TrainSyncPayload.TYPE, TrainSyncPayload.STREAM_CODEC,
            (payload, ctx) -> ClientRailData.onTrain(payload));
        r.playToServer(DriverInputPayload.TYPE, DriverInputPayload.STREAM_CODEC,
            (payload, ctx) -> {
                // PAVER_AUTO is handled first and always returns. It toggles the paver only when
                // the player is riding one and never reaches RailManager.
                if ((ctx.player() instanceof ServerPlayer sp)
                    && payload.action() == DriverInputPayload.PAVER_AUTO) {
                    if (sp.getVehicle() instanceof RoadPaverEntity pv)
                        pv.toggleAuto(sp);
                    return;
                }
                // Every other action is forwarded only while a RailManager instance is available.
                if (ctx.player() instanceof ServerPlayer sp && RailManager.get() != null)
                    RailManager.get().driverInput(sp, payload.action());
            });
        r.playToServer(MapPlanPayload.TYPE, MapPlanPayload.STREAM_CODEC,
            (payload, ctx) -> {
                if (ctx.player() instanceof ServerPlayer sp)
                    MapPlanner.handle(sp, payload);
            });
        r.playToClient(MapPlanReplyPayload.TYPE, MapPlanReplyPayload.STREAM_CODEC,
            (payload, ctx) -> MapPlanClient.onReply(payload));
        r.playToServer(AtelierActionPayload.TYPE, AtelierActionPayload.STREAM_CODEC,
            (payload, ctx) -> {
                if (!(ctx.player() instanceof ServerPlayer sp)) return;
                // A packet is ignored unless the player still has a valid workshop menu open, so a
                // late packet after closing or walking away does nothing.
                if (!(sp.containerMenu instanceof AtelierMenu menu)
                    || !menu.stillValid(sp)) return;
                // The block entity is looked up at the menu's position in the player's own level.
                // If it is gone, nothing happens.
                if (sp.level().getBlockEntity(menu.pos)
                        instanceof AtelierBlockEntity be) {
                    // A negative index cancels the current job; any other index selects that
                    // recipe for this player.
                    if (payload.recipe() < 0) be.cancel();
                    else be.select(sp, payload.recipe());
                }
            });
        r.playToClient(SegmentSyncPayload.TYPE, SegmentSyncPayload.STREAM_CODEC,
            (payload, ctx) -> ClientTrackNet.onSync(payload));
        r.playToClient(PlanSyncPayload.TYPE, PlanSyncPayload.STREAM_CODEC,
            (payload, ctx) -> ClientTrackNet.onPlans(payload));
        r.playToClient(PlanHologramPayload.TYPE, PlanHologramPayload.STREAM_CODEC,
            (payload, ctx) -> ClientPlanHolos.onHologram(payload));
        r.playToClient(PlanPricesPayload.TYPE, PlanPricesPayload.STREAM_CODEC,
            (payload, ctx) -> ClientPlanHolos.onPrices(payload));
        r.playToClient(RoadSyncPayload.TYPE, RoadSyncPayload.STREAM_CODEC,
            (payload, ctx) -> ClientRoads.onSync(payload));
    }
}
