/*
 * Builds demonstration scenes around a player on the server. Each demo lays straight track or a
 * hill, spawns a train and then adjusts the newest train's state in the saved data. Every demo
 * returns null on success and otherwise passes up the first non-null error string from placing,
 * planning or spawning, so no later step runs after a failure. The freight demo stores its train
 * id in a field, and demoFreightSetup finishes that demo once every car entity of the train
 * appears in live. Positions are offsets from the player's block, and the Vec3 origins are shifted
 * by 0.5 to the block centre.
 */
package fr.beltavan.rail.server;

import com.mojang.logging.LogUtils;
import fr.beltavan.rail.block.CargoLoaderBlock;
import fr.beltavan.rail.block.CargoLoaderBlockEntity;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.RoadType;
import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.registry.ModBlocks;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class RailManager {

    /**
     * Persistent state read by the demos: trains, lines, plans, per-car storage and the
     * nextTrainId counter.
     */
    private final RailSavedData data;
    /**
     * Car entities per train id. An array may still hold nulls while some cars are not yet in the
     * world, which is why demoFreightSetup checks every slot before using any.
     */
    private final Map<Integer, TrainCarEntity[]> live = new HashMap<>();
    /** Réseau utilisé par la planification des tracés. */
    public final TrackNet trackNet = new TrackNet();
    /** Vrai si le dernier tracé planifié passe en tunnel. */
    public boolean lastPlanTunnel;
    private static final Logger LOG = LogUtils.getLogger();

    /** Identifiant du train tunnelier de démo, -1 si aucun. */
    private int demoTrain = -1;

    /**
     * Démo tunnel : colline en ellipsoïde devant le joueur, voie d'approche, tracé planifié en
     * tunnel et train tunnelier approvisionné en rails et voussoirs.
     */
    @Nullable
    public String demoTunnel(ServerPlayer player) {
        ServerLevel level = level();
        // b is the centre of the player's block at foot height, and all demo geometry is placed
        // along +z from it.
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        // g is the ground layer under the player, and the hill is filled from g+1 upward.
        int g = o.getY() - 1; BlockState stone = Blocks.STONE.defaultBlockState();
        // Half-ellipsoid hill: x spans ±16 and z spans 28..66 around a centre at z=47 with radius
        // 19, so columns with tx²+tz² ≥ 1 are skipped.
        for (int x = -16; x <= 16; x++) for (int z = 28; z <= 66; z++) {
            double tx = x / 16.0, tz = (z - 47) / 19.0;
            if (tx * tx + tz * tz >= 1) continue;
            // Column height falls off as 14·sqrt(1−r²). At the centre (x=0, z=47) top is g+14, and
            // at x=8, z=47 r² is 0.25, giving round(14·0.866)=12.
            int top = g + (int) Math.round(14 * Math.sqrt(1 - (tx * tx + tz * tz)));
            for (int y = g + 1; y <= top; y++) {
                // The top block is grass and the two below it dirt. Deeper down, a gravel band at
                // z 45..49 above g+5 and a sand band at z 55..57 replace stone.
                BlockState s = y == top ? Blocks.GRASS_BLOCK.defaultBlockState()
                        : y > top - 3 ? Blocks.DIRT.defaultBlockState()
                        : z > 44 && z < 50 && y > g + 5 ? Blocks.GRAVEL.defaultBlockState()
                        : z > 54 && z < 58 ? Blocks.SAND.defaultBlockState() : stone;
                // Flag 2 only sends each change to clients, skipping neighbour updates for the
                // many blocks placed.
                level.setBlock(new BlockPos(o.getX() + x, y, o.getZ() + z), s, 2);
            }
        }
        // The approach track runs from z-60 to z+25 on open ground and ends just before the hill,
        // which starts at z=28.
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -60), b.add(0, 0, -30), b, b.add(0, 0, 25)), null, false);
        if (e != null) return e;
        Vec3 t0 = b.add(0, 0, 25), t1 = b.add(0, 0, 72);
        // The planned section runs from z+25 to z+72, across the whole hill. All four points lie
        // on one line, with the inner ones 15 blocks in from each end, so the section is straight.
        e = addPlan(level, new TrackSegment(-1, t0, t0.add(0, 0, 15), t1.add(0, 0, -15), t1), player, false, "admin");
        if (e != null) return e;
        // Relies on lastPlanTunnel describing the plan just added, so a plan that stays above
        // ground stops the demo here.
        if (!lastPlanTunnel) return "le tracé ne passe pas en tunnel";
        // The train starts at z+12 on the approach track facing +z. Index 0 is the borer, indices
        // 1 and 2 are material cars, and the work loco is at the back.
        e = spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 12)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.TUNNEL_BORER, CarType.MATERIAL_CAR, CarType.MATERIAL_CAR, CarType.WORK_LOCO});
        if (e != null) return e;
        // The newest train is read at nextTrainId-1 and taken as the one just spawned.
        var ts = data.trains.get(data.nextTrainId - 1);
        // Car index 1 is the first MATERIAL_CAR. It receives one stack of track and one of tunnel
        // segments.
        data.storageFor(ts.id, 1).addItem(new ItemStack(ModBlocks.TRACK_ITEM.get(), 64));
        data.storageFor(ts.id, 1).addItem(new ItemStack(ModBlocks.TUNNEL_SEGMENT.get(), 64));
        ts.phase = TrainState.Phase.DWELLING; ts.timer = 20;
        // home is the point on the train's line spline at the head's current parameter.
        ts.home = data.lines.get(ts.lineId).spline().posAt(ts.head);
        demoTrain = ts.id;
        LOG.info("[tunnel] démo : train #{}, {} tronçons de tunnel", ts.id, data.plans.size());
        return null;
    }

    /**
     * Démo fret : voie droite, train diesel avec wagons minerai, trémie, citerne et couvert ;
     * le wagon couvert part chargé de marchandises.
     */
    @Nullable
    public String demoFreight(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        // Straight track from z-70 to z+70, with the inner points at ±25.
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -70), b.add(0, 0, -25), b.add(0, 0, 25), b.add(0, 0, 70)), null, false);
        if (e != null) return e;
        // Spawned at z+55 facing +z. Car indices run 0 diesel, 1 ore, 2 hopper, 3 tank, 4 boxcar.
        e = spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 55)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.DIESEL, CarType.ORE_CAR, CarType.HOPPER, CarType.TANK, CarType.BOXCAR});
        if (e != null) return e;
        var ts = data.trains.get(data.nextTrainId - 1);
        // Index 4 is the BOXCAR. Its storage gets 4 stacks of each of the four items, 16 stacks in
        // all.
        SimpleContainer bureau = data.storageFor(ts.id, 4);
        for (Item it : new Item[]{
                Items.IRON_INGOT, Items.BRICKS, Items.OAK_PLANKS, Items.GLASS})
            for (int k = 0; k < 4; k++) bureau.addItem(new ItemStack(it, 64));
        // Marks the loader setup as pending for this train. demoFreightSetup reads this id and
        // then clears it.
        demoFreight = ts.id;
        LOG.info("[fret] démo : train #{}", ts.id);
        return null;
    }
    /**
     * Train id whose loader setup is pending, or -1 when none. It shares its name with the method
     * demoFreight, which Java allows.
     */
    private int demoFreight = -1;

    /** Quais de démo : un chargeur à côté de chaque wagon de fret, une fois tout le train présent. */
    private void demoFreightSetup() {
        // Returns early until live has the train and every car slot is filled, so repeated calls
        // do nothing until the whole train is present.
        var cars = live.get(demoFreight);
        if (cars == null) return;
        for (var c : cars) if (c == null) return;
        ServerLevel level = level();
        for (var car : cars) {
            CarType t = car.carType();
            if (t.cargo() == CarType.Cargo.NONE) continue;
            // The loader goes 2.6 blocks east (+x) of the car centre, lateral to the track, which
            // runs along z.
            BlockPos pos = BlockPos.containing(car.getX() + 2.6, car.getY() - 0.2, car.getZ());
            // Tank cars get a fluid loader and the others a cargo loader. UNLOAD is true only for
            // the boxcar, so it is the single unloading stop.
            BlockState st = (t.isTank() ? ModBlocks.FLUID_LOADER.get() : ModBlocks.CARGO_LOADER.get())
                    .defaultBlockState().setValue(CargoLoaderBlock.UNLOAD, t == CarType.BOXCAR);
            level.setBlock(pos, st, 3);
            // A position whose block entity is not a CargoLoaderBlockEntity is left unfilled, and
            // the loop moves on to the next car.
            if (!(level.getBlockEntity(pos) instanceof CargoLoaderBlockEntity be)) continue;
            switch (t) {
                case ORE_CAR -> {
                    // Ore car loader: 9 stacks of raw iron, 6 of coal and 1 of oak logs, 16
                    // stacks.
                    for (int k = 0; k < 9; k++) be.items().addItem(new ItemStack(Items.RAW_IRON, 64));
                    for (int k = 0; k < 6; k++) be.items().addItem(new ItemStack(Items.COAL, 64));
                    be.items().addItem(new ItemStack(Items.OAK_LOG, 64));
                }
                // Hopper car loader: 12 stacks of wheat.
                case HOPPER -> { for (int k = 0; k < 12; k++) be.items().addItem(new ItemStack(Items.WHEAT, 64)); }
                // EXECUTE commits the fill of 16000 units of lava into the loader tank, whereas
                // SIMULATE would only test it.
                case TANK -> be.tank().fill(new FluidStack(
                        Fluids.LAVA, 16000),
                        IFluidHandler.FluidAction.EXECUTE);
                case BOXCAR -> { // le déchargeur vide par une trémie dans un coffre
                    // A hopper goes under the unloader and a chest east of that hopper. The hopper
                    // is then set again facing east, so it outputs into the chest.
                    level.setBlock(pos.below(), Blocks.HOPPER.defaultBlockState(), 3);
                    level.setBlock(pos.below().east(), Blocks.CHEST.defaultBlockState(), 3);
                    level.setBlock(pos.below(), Blocks.HOPPER.defaultBlockState()
                            .setValue(HopperBlock.FACING,
                                    Direction.EAST), 3);
                }
                default -> {}
            }
            LOG.info("[fret] quai {} devant {} en {}", st.getBlock().getName().getString(), t, pos);
        }
        // Cleared only after the loop, so the setup runs once for each freight demo.
        demoFreight = -1;
    }

    /**
     * Passenger consist on 120 blocks of straight track, spawned at z+30 facing +z. The spawn
     * result is returned as is.
     */
    @Nullable
    public String demoGlass(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -60), b.add(0, 0, -20), b.add(0, 0, 20), b.add(0, 0, 60)), null, false);
        if (e != null) return e;
        return spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 30)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.LOCOMOTIVE, CarType.PASSENGER, CarType.COUCHETTE, CarType.PASSENGER});
    }

    /**
     * Same pattern with an E_LOCO and two passenger cars on 160 blocks of track, spawned at z+40.
     */
    @Nullable
    public String demoVectron(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -80), b.add(0, 0, -25), b.add(0, 0, 25), b.add(0, 0, 80)), null, false);
        if (e != null) return e;
        return spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 40)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.E_LOCO, CarType.PASSENGER, CarType.PASSENGER});
    }

    /** Rame TGV : motrice, trois remorques, motrice arrière. */
    @Nullable
    public String demoTgv(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        // 200 blocks of straight track for the five-car set, which is spawned at z+60.
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -100), b.add(0, 0, -30), b.add(0, 0, 30), b.add(0, 0, 100)), null, false);
        if (e != null) return e;
        return spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 60)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.TGV_POWER, CarType.TGV_TRAILER, CarType.TGV_TRAILER, CarType.TGV_TRAILER,
                        CarType.TGV_POWER_REAR});
    }

    /**
     * Voie de commerce : quatre tronçons droits, un embranchement planifié depuis la voie et un
     * train de marchandises garé. Les trois positions de points d'intérêt sont rendues dans out.
     */
    @Nullable
    public String demoCommerceTrack(ServerPlayer player, BlockPos[] out) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        // Four 100-block straight segments start at z0 = -60, 40, 140 and 240. Each one ends where
        // the next begins, so the line covers z-60..z+340.
        for (int k = 0; k < 4; k++) {
            double z0 = -60 + 100 * k;
            String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, z0), b.add(0, 0, z0 + 33), b.add(0, 0, z0 + 66),
                    b.add(0, 0, z0 + 100)), null, false);
            if (e != null) return e;
        }
        // The branch starts from the existing track near z+190, looked up in trackNet. A null
        // anchor means no track was found there.
        TrackPlanner.Anchor start = TrackPlanner.sideStart(trackNet, b.add(0, 0, 190), 0.0);
        if (start == null) return "embranchement : pas de départ sur la voie";
        // Planned toward a point 30 blocks east and 100 blocks further along than the start,
        // through the planner view. A failed plan returns its error.
        TrackPlanner.Plan plan = TrackPlanner.plan(plannerView(), start, b.add(30, 0, 290), 0.0, false,
                new TrackPlanner.Limits(200.0, 12.0, 0.2, 12, ""));
        if (!plan.ok()) return "embranchement : " + plan.error();
        String e = placeSegment(level, plan.segment(), null, false);
        if (e != null) return e;
        Vec3 branchEnd = plan.segment().p3;
        Vec3 branchDir = plan.segment().dirB();
        // décalage latéral de 4 blocs par rapport à l'embranchement
        Vec3 branchSide = new Vec3(branchDir.z, 0, -branchDir.x).normalize().scale(4);
        // out must hold at least three entries. It is written only after the branch is placed, so
        // earlier failures leave it untouched. Points 0 and 2 sit 4 blocks west of the main line,
        // near its start and its end.
        out[0] = BlockPos.containing(b.add(-4, 0, 15));
        // Point 1 lies 12 blocks back from the branch end, shifted sideways by branchSide.
        out[1] = BlockPos.containing(branchEnd.subtract(branchDir.scale(12)).add(branchSide));
        out[2] = BlockPos.containing(b.add(-4, 0, 325));
        e = spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 40)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.DIESEL, CarType.BOXCAR, CarType.BOXCAR, CarType.BOXCAR});
        if (e != null) return e;
        // The freight train spawned at z+40 is set to PARKED.
        data.trains.get(data.nextTrainId - 1).phase = TrainState.Phase.PARKED;
        return null;
    }

    /** Test d'abattage : arbres sur le tracé d'une voie et d'une route, puis décompte des blocs restants. */
    @Nullable
    public String demoTrees(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition();
        // The grow helper places a configured feature from this registry at pos. It does nothing
        // when the key has no holder.
        var reg = level.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE);
        BiConsumer<ResourceKey<ConfiguredFeature<?, ?>>, BlockPos> grow =
                (key, pos) -> reg.getHolder(key).ifPresent(h -> h.value().place(level, level.getChunkSource().getGenerator(), level.random, pos));
        // Four trees go near the track line (x 0, 3, -2) and three near the road line (x 30, 32),
        // spaced along +z.
        grow.accept(TreeFeatures.OAK, o.offset(0, 0, 20));
        grow.accept(TreeFeatures.FANCY_OAK, o.offset(3, 0, 40));
        grow.accept(TreeFeatures.BIRCH, o.offset(-2, 0, 60));
        grow.accept(TreeFeatures.OAK, o.offset(0, 0, 80));
        grow.accept(TreeFeatures.OAK, o.offset(30, 0, 20));
        grow.accept(TreeFeatures.FANCY_OAK, o.offset(32, 0, 45));
        grow.accept(TreeFeatures.OAK, o.offset(30, 0, 70));
        // Baseline count over wide boxes: x±3 around the track and x 24..36 around the road, with
        // y 0..12 and z 0..95.
        int before = countTree(level, o.offset(-3, 0, 0), o.offset(3, 12, 95))
                + countTree(level, o.offset(24, 0, 0), o.offset(36, 12, 95));
        // Voie droite devant le joueur, route droite parallèle décalée de 30 en x.
        Vec3 rb = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        String e = placeSegment(level, new TrackSegment(-1, rb, rb.add(0, 0, 30), rb.add(0, 0, 60), rb.add(0, 0, 90)), null, false);
        if (e != null) return "voie : " + e;
        RoadManager roads = RoadManager.get();
        Vec3 ra = rb.add(30, 0, 0);
        // Without a RoadManager the road is skipped, and the road count then measures trees left
        // as they grew.
        if (roads != null) {
            e = roads.buildNow(level, new TrackSegment(-1, ra, ra.add(0, 0, 30), ra.add(0, 0, 60), ra.add(0, 0, 90)),
                    RoadType.NATIONALE, player);
            if (e != null) return "route : " + e;
        }
        int near = countTree(level, o.offset(-2, 0, 0), o.offset(2, 6, 90));   // emprise voie ±2
        int road = countTree(level, o.offset(25, 0, 0), o.offset(35, 6, 90));  // emprise route ±5
        // Crowns above the cleared gauge: y 7..20 over the track and y 5..20 over the road. Road
        // layers y 5 and 6 are therefore counted in both road and up.
        int up = countTree(level, o.offset(-2, 7, 0), o.offset(2, 20, 90))
                + countTree(level, o.offset(25, 5, 0), o.offset(35, 20, 90));
        String msg = String.format("[abattage] test : %d blocs d'arbre avant ; restent %d dans le gabarit de la voie, %d dans celui de la route, %d au-dessus (cimes)", before, near, road, up);
        LOG.info(msg);
        player.sendSystemMessage(Component.literal(msg));
        return null;
    }

    /**
     * Counts log- and leaf-tagged blocks in the inclusive box min..max. The cost grows with
     * volume; for example, the track gauge box is 5×7×91 = 3185 positions.
     */
    private static int countTree(ServerLevel level, BlockPos min, BlockPos max) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(min, max)) {
            BlockState s = level.getBlockState(p);
            if (s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)) n++;
        }
        return n;
    }

    /**
     * Straight 200-block track with the caller's cars spawned at z+60 facing +z. The varargs array
     * goes to spawnTrainOnTrack unchanged.
     */
    @Nullable
    public String demoConsist(ServerPlayer player, CarType... cars) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition();
        Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -100), b.add(0, 0, -30), b.add(0, 0, 30), b.add(0, 0, 100)), null, false);
        if (e != null) return e;
        return spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 60)), "admin", new Vec3(0, 0, 1), cars);
    }

    /**
     * Three-car consist on 120 blocks of track at z+30. It is then set to DWELLING with a timer of
     * 12000, far longer than the 20 the tunnel demos use.
     */
    @Nullable
    public String demoLyon(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition();
        Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -60), b.add(0, 0, -20), b.add(0, 0, 20), b.add(0, 0, 60)), null, false);
        if (e != null) return e;
        e = spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 30)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.MPL75_CAB, CarType.MPL75_MID, CarType.MPL75_CAB_REAR});
        if (e != null) return e;
        var ts = data.trains.get(data.nextTrainId - 1);
        ts.phase = TrainState.Phase.DWELLING;
        ts.timer = 12000;
        return null;
    }

    /**
     * Démo tunnel en voie double : colline plus large, voie double d'approche, tracé double
     * planifié en tunnel et train tunnelier sur la voie de gauche.
     */
    @Nullable
    public String demoTunnelDouble(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        int g = o.getY() - 1; BlockState stone = Blocks.STONE.defaultBlockState();
        // Wider, rounder hill: radius 22 on both axes around z=48 (z 26..70), up to 17 high. At
        // x=11, z=48, r² is 0.25, so top is g+round(17·0.866)=g+15. Only grass, dirt and stone are
        // used.
        for (int x = -22; x <= 22; x++) for (int z = 26; z <= 70; z++) {
            double tx = x / 22.0, tz = (z - 48) / 22.0;
            if (tx * tx + tz * tz >= 1) continue;
            int top = g + (int) Math.round(17 * Math.sqrt(1 - (tx * tx + tz * tz)));
            for (int y = g + 1; y <= top; y++) {
                BlockState s = y == top ? Blocks.GRASS_BLOCK.defaultBlockState()
                        : y > top - 3 ? Blocks.DIRT.defaultBlockState() : stone;
                level.setBlock(new BlockPos(o.getX() + x, y, o.getZ() + z), s, 2);
            }
        }
        // half is passed to both double-track calls, and the spawn uses x-half for the left track.
        double half = 2.1;
        // Double approach track from z-50 to z+25.
        String e = placeDouble(level, new TrackSegment(-1, b.add(0, 0, -50), b.add(0, 0, -25), b, b.add(0, 0, 25)),
                half, null, false);
        if (e != null) return e;
        Vec3 t0 = b.add(0, 0, 25), t1 = b.add(0, 0, 76);
        // Planned double section from z+25 to z+76 over the hill, with the inner points 17 blocks
        // in from each end.
        e = addPlanDouble(level, new TrackSegment(-1, t0, t0.add(0, 0, 17), t1.add(0, 0, -17), t1), half, player, false, "admin");
        if (e != null) return e;
        if (!lastPlanTunnel) return "le tracé ne passe pas en tunnel";
        e = spawnTrainOnTrack(BlockPos.containing(b.add(-half, 0, 12)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.TUNNEL_BORER, CarType.MATERIAL_CAR, CarType.MATERIAL_CAR, CarType.WORK_LOCO});
        if (e != null) return e;
        var ts = data.trains.get(data.nextTrainId - 1);
        for (int car = 1; car <= 2; car++) { // les deux wagons de matériaux
            // Each material car gets one stack of track and two stacks of tunnel segments.
            data.storageFor(ts.id, car).addItem(new ItemStack(ModBlocks.TRACK_ITEM.get(), 64));
            data.storageFor(ts.id, car).addItem(new ItemStack(ModBlocks.TUNNEL_SEGMENT.get(), 64));
            data.storageFor(ts.id, car).addItem(new ItemStack(ModBlocks.TUNNEL_SEGMENT.get(), 64));
        }
        ts.phase = TrainState.Phase.DWELLING; ts.timer = 20;
        ts.home = data.lines.get(ts.lineId).spline().posAt(ts.head);
        demoTrain = ts.id;
        LOG.info("[tunnel] démo voie double : train #{}, {} tronçons planifiés", ts.id, data.plans.size());
        return null;
    }

}
