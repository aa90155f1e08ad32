/*
 * Runs the server side of work trains and demo commands. Each workTick looks for a planned segment
 * touching the track end on the side of the train's track-laying car. It then gates on speed,
 * loaded chunks and materials held in the storage cars, advances a per-train Work progress and
 * commits the track once progress reaches the segment length. Tunnel plans go through boreTick
 * instead. The work, starved, idleAtEnd and boreCells maps are all keyed by train id or plan id,
 * and woodSink is set only around commitSegment calls.
 */
package fr.beltavan.rail.server;

import com.mojang.logging.LogUtils;
import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.core.PlannedTrack;
import fr.beltavan.rail.core.RailLine;
import fr.beltavan.rail.core.Spline;
import fr.beltavan.rail.core.TrackFill;
import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.core.TrainMotion;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.core.TunnelBore;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.network.PlanSyncPayload;
import fr.beltavan.rail.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class RailManager {
	private final RailSavedData data;
	/**
	 * Car entities per train id; the array or its slots can be null, so every reader null-checks
	 * before touching an entity.
	 */
	private final Map<Integer, TrainCarEntity[]> live = new HashMap<>();
	/**
	 * Tick counter used for the every-20-tick effects and chunk keeping, and as the clock for the
	 * nearMsg throttle.
	 */
	private long ticks;
	/**
	 * Built track network, passed to TrackFill.compute for each segment being laid.
	 */
	public final TrackNet trackNet = new TrackNet();

	/** Résultat de la manœuvre à levier — {@code message} est le bandeau. */
	public record SwitchThrow(boolean ok, boolean diverted, String message) {}

	/** Reçoit les objets rendus pendant la pose d'un tronçon (versés dans
	 *  les wagons) ; null hors pose. */
	@Nullable private Consumer<ItemStack> woodSink;

	/** Réseau des tronçons planifiés. */
	public final TrackNet planNet = new TrackNet();

	/** Cellules à creuser, par tronçon de tunnel planifié. */
	private final Map<Integer, List<TunnelBore.Cell>> boreCells = new HashMap<>();

	/** Chantier en cours d'un train (non persisté). */
	private static final class Work {
		/**
		 * When workTick picks a plan whose id differs from planId, progress and segs are both
		 * reset to zero.
		 */
		int planId = -1;           // tronçon visé (-1 = aucun)
		double progress;           // avancement en m
		long nextMsg;              // anti-spam des messages
		int segs;                  // voussoirs déjà consommés (tunnel)
	}

	/** Chantier par train (en mémoire). */
	private final Map<Integer, Work> work = new HashMap<>();
	/** Tick du début de la pénurie de matériaux, par train. */
	private final Set<Integer> resupplying = new HashSet<>();
	/**
	 * Keeps the tick when a train's material shortage began; putIfAbsent keeps the first tick, and
	 * the entry is dropped as soon as the stock suffices.
	 */
	private final Map<Integer, Long> starved = new HashMap<>();
	/** Premier tick où le train attend en bout de voie sans tracé. */
	private final Map<Integer, Long> idleAtEnd = new HashMap<>();
	private static final Logger LOG = LogUtils.getLogger();
	/** Train de la démo « train de travaux » ; -1 = pas de démo en cours. */
	private int demoTrain = -1;

	/** Démo : manœuvre l'aiguillage près du joueur ; null si réussi, sinon
	 *  le message d'échec. */
	@Nullable
	public String demoLever(ServerPlayer p) {
		BlockPos b = p.blockPosition();
		// Targets a fixed offset from the player's block, floored by containing: a player at x=10,
		// z=5 gives x=7.5→7 and z=45.5→45.
		var r = throwSwitch(BlockPos.containing(b.getX() - 2.5, b.getY(), b.getZ() + 40.5));
		LOG.info("[aiguillage] levier : {}", r.message());
		return r.ok() ? null : r.message();
	}

	/** Nombre total d'objets dans les wagons de matériaux. */
	private int stock(TrainState t) {
		// Adds up stack counts over every slot of every material car; empty slots add 0.
		int n = 0;
		for (SimpleContainer b : storages(t))
			for (int i = 0; i < b.getContainerSize(); i++)
				n += b.getItem(i).getCount();
		return n;
	}

	/** Démarrer/arrêter le train de la démo `test chantier` (sifflet). */
	@Nullable
	public String demoWhistle() {
		// With no demo running, demoTrain is -1, so the lookup fails and the usage hint is
		// returned.
		if (!data.trains.containsKey(demoTrain))
			return "Pas de démo en cours (/paxrail test chantier)";
		LOG.info("[chantier] démo #{} : sifflet -> {}", demoTrain,
			toggleService(demoTrain) ? "départ" : "arrêt");
		return null;
	}

	/** 20 voies dans le wagon de matériaux de la démo. */
	@Nullable
	public String demoRefill() {
		var t = data.trains.get(demoTrain);
		if (t == null) return "Pas de démo en cours (/paxrail test chantier)";
		// Fills the storage of car index 1 of the demo train.
		data.storageFor(t.id, 1)
			.addItem(new ItemStack(ModBlocks.TRACK_ITEM.get(), 20));
		return null;
	}

	/** Inventaires des wagons qui portent des matériaux de chantier. */
	private List<SimpleContainer> storages(TrainState t) {
		List<SimpleContainer> boxes = new ArrayList<>();
		for (int i = 0; i < t.cars.length; i++)
			if (t.cars[i].carriesWorkMaterial())
				boxes.add(data.storageFor(t.id, i));
		return boxes;
	}

	/** Anti-spam des avis aux joueurs proches (un avis toutes les 20 frappes au plus). */
	private final Map<Integer, Long> nearMsg = new HashMap<>();

	/** Affiche un avis aux joueurs à bord du train ou à moins de 32 blocs. */
	private void near(TrainState t, String msg) {
		Long next = nearMsg.get(t.id);
		// Throttles per train: once shown, nothing more is sent until 20 ticks have passed.
		if (next != null && ticks < next) return;
		// The stamp is set before the entity check, so the window restarts even when no cars are
		// loaded.
		nearMsg.put(t.id, ticks + 20L);
		TrainCarEntity[] cars = live.get(t.id);
		if (cars == null) return;
		Component c = Component.literal(msg);
		for (ServerPlayer pl : level().players()) {
			for (TrainCarEntity e : cars) {
				// A player counts as near when riding any car or within 32 blocks (1024 is 32
				// squared). The break sends the notice once per player, even if several cars
				// qualify.
				if (e != null && (pl.getVehicle() == e || pl.distanceToSqr(e) < 1024.0)) {
					pl.displayClientMessage(c, true);
					break;
				}
			}
		}
	}

	/** Une frappe de chantier pour chaque train de travaux : repère le tracé
	 *  qui part du bout de voie, puis pose le tronçon ou le creuse en tunnel. */
	private void workTick() {
		// With no plans left, every train's progress is dropped.
		if (data.plans.isEmpty()) work.clear();
		ServerLevel level = level();
		TrainMotion.Params p = params();
		for (TrainState t : data.trains.values()) {
			int li = -1;                        // index du poseur de voie en bout de train
			// The front car is tested first, so a train with a layer at both ends works from the
			// front.
			if (t.cars[0].isTrackLayer()) li = 0;
			else if (t.cars[t.cars.length - 1].isTrackLayer()) li = t.cars.length - 1;
			TrainCarEntity[] cars = live.get(t.id);
			// Pas de chantier sans poseur en bout, ni pendant le réapprovisionnement.
			if (li < 0 || resupplying.contains(t.id)) { work.remove(t.id); continue; }
			// Without loaded entities an all-null array stands in, so later indexing by li stays
			// in bounds.
			if (cars == null) cars = new TrainCarEntity[t.cars.length];
			RailLine line = data.lines.get(t.lineId);
			if (line == null || line.spline() == null) continue;
			Spline sp = line.spline();
			boolean front = li == 0;
			// Arc position of the layer's outer face. Front: head plus half of car 0, e.g. head
			// 100 and length 6 give 103. Rear: head minus the car's offset and its half length.
			// The result is clamped into the spline below.
			double sTip = front ? t.head + t.cars[0].length / 2.0
				: t.head - t.offset(li, p.gap()) - t.cars[li].length / 2.0;
			Vec3 tip = sp.posAt(Math.max(0, Math.min(sp.length(), sTip)));
			// Le chantier part du bout de la ligne, ou de la pointe du train
			// s'il est arrêté à la gare de chantier.
			Vec3 end = sp.posAt(front ? sp.length() : 0);
			if ("⚒ Chantier".equals(line.stationAt(t.head))) end = tip;
			// Beyond WORK_REACH of that end, the train is not at the worksite.
			if (end.distanceTo(tip) > RailConfig.WORK_REACH.get()) { work.remove(t.id); continue; }
			PlannedTrack pl = null;
			boolean fromP0 = true;
			for (PlannedTrack c : data.plans.values()) {
				// Takes the first plan with either endpoint within 2.6 blocks, testing p0 before
				// p3. fromP0 records which end building starts from.
				if (c.seg().p0.distanceTo(end) < 2.6) { pl = c; fromP0 = true; break; }
				if (c.seg().p3.distanceTo(end) < 2.6) { pl = c; fromP0 = false; break; }
			}
			if (pl == null) {
				// Aucun tracé ne part de ce bout : avertir les joueurs proches.
				work.remove(t.id);
				// putIfAbsent keeps the tick of the first idle check.
				idleAtEnd.putIfAbsent(t.id, ticks);
				// With no plans at all, best stays at MAX_VALUE, and the distance notice below
				// never fires.
				double best = Double.MAX_VALUE;
				for (PlannedTrack c : data.plans.values())
					best = Math.min(best, Math.min(c.seg().p0.distanceTo(end),
						c.seg().p3.distanceTo(end)));
				// Checks whether a plan touches the opposite end instead. That notice takes
				// priority over the distance hint.
				Vec3 other = sp.posAt(front ? 0 : sp.length());
				boolean otherSide = false;
				for (PlannedTrack c : data.plans.values())
					otherSide |= c.seg().p0.distanceTo(other) < 2.6
						|| c.seg().p3.distanceTo(other) < 2.6;
				if (otherSide) {
					near(t, "§eTrain de travaux : le chantier part de l'AUTRE bout de la voie — " +
						"le poseur de voie doit être de ce côté-là du train (clique sur le train " +
						"près de ce bout avec le poseur pour l'y atteler)");
				} else if (best < 400.0) {
					near(t, String.format("§eTrain de travaux : aucun tracé ne part de ce bout de " +
						"voie (le plus proche à %.0f m) — commence le tracé sur le bout de la voie " +
						"(anneau vert sur la carte)", best));
				}
				continue;
			}
			idleAtEnd.remove(t.id);
			Work w = work.computeIfAbsent(t.id, k -> new Work());
			if (w.planId != pl.id()) { w.planId = pl.id(); w.progress = 0; w.segs = 0; }
			TrackSegment seg = pl.seg();
			double len = seg.length();
			// Le chantier n'avance qu'au pas.
			if (t.speed > 0.06) {
				tell(t, cars, w, "§eChantier : avance au pas (moins de 4 km/h) pour poser la voie");
				continue;
			}
			// Garde chargés les chunks du tronçon (et de son jumeau), toutes les 20 frappes.
			if (ticks % 20L == 0L) {
				WorkChunks.keep(level, seg);
				if (pl.partner() >= 0 && data.plans.get(pl.partner()) != null)
					WorkChunks.keep(level, data.plans.get(pl.partner()).seg());
			}
			// Samples the segment every 8 units. One unloaded sample skips the whole tick, with pl
			// set to null as the flag.
			for (Vec3 q : seg.sample(8.0)) {
				if (!level.isLoaded(BlockPos.containing(q))) {
					tell(t, cars, w, "§eChantier : la suite du tracé est trop loin (zone non chargée)");
					pl = null;
					break;
				}
			}
			if (pl == null) continue;
			if (pl.tunnel()) {
				boreTick(t, cars, li, w, pl, fromP0, level);
				continue;
			}
			TrackPlanner.Limits lim = limits();
			// Remblai du tronçon et de son éventuel jumeau.
			BlockState mat = fillState(seg.fill);
			TrackFill.Result r = TrackFill.compute(level, seg, trackNet,
				pl.fill() && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
			PlannedTrack twin = pl.partner() >= 0 ? data.plans.get(pl.partner()) : null;
			TrackFill.Result r2 = twin == null ? null : TrackFill.compute(level, twin.seg(), trackNet,
				twin.fill() && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
			// Obstacle creusable sur une voie simple : le tronçon est converti en tunnel.
			if (!r.ok() && twin == null && boreKind(level, r.obstacle()) < 3
					&& tunnelObstacle(level, seg) == null) {
				removePlan(pl.id());
				List<TrackSegment> parts = new ArrayList<>();
				for (TrackSegment part : TunnelBore.chunks(seg)) {
					TrackSegment ns = part.withId(data.nextPlanId++).withFill(seg.fill);
					data.plans.put(ns.id, new PlannedTrack(ns, pl.fill(), pl.nation(), true));
					planNet.add(ns);
					parts.add(ns);
				}
				PacketDistributor.sendToAllPlayers(new PlanSyncPayload(false, parts, new int[0],
					workRequiredFlag()));
				data.setDirty();
				tell(t, cars, w, "§6Le tracé passe sous le relief : tronçon converti en tunnel " +
					"— il faut le train tunnelier");
				continue;
			}
			if (r.ok() && (r2 == null || r2.ok())) {
				// Voie double : les deux tronçons sont payés ensemble.
				int rails = cost(seg) + (twin == null ? 0 : cost(twin.seg()));
				int fillN = r.fill().size() + (r2 == null ? 0 : r2.fill().size());
				Item track = ModBlocks.TRACK_ITEM.get();
				Item fillItem = mat.getBlock().asItem();
				// Les matériaux sont pris dans les wagons.
				List<SimpleContainer> boxes = new ArrayList<>();
				for (int i = 0; i < t.cars.length; i++)
					if (t.cars[i].carriesWorkMaterial()) boxes.add(data.storageFor(t.id, i));
				int haveR = count(boxes, track);
				int haveF = fillN == 0 ? 0 : count(boxes, fillItem);
				String matName = mat.getBlock().getName().getString();
				// Materials are checked each tick but not taken, so a shortage freezes progress
				// without any cost.
				if (haveR < rails || haveF < fillN) {
					// Matériaux insuffisants : le chantier attend.
					starved.putIfAbsent(t.id, ticks);
					tell(t, cars, w, String.format(
						"§cMatériaux manquants : %d/%d voies ferrées%s — remplis les wagons de matériaux",
						haveR, rails,
						fillN > 0 ? String.format(", %d/%d %s", haveF, fillN, matName) : ""));
					continue;
				}
				starved.remove(t.id);
				// Progress grows by half of BUILD_RATE per tick: with a rate of 1, a 40 m segment
				// needs 80 ticks.
				w.progress += RailConfig.BUILD_RATE.get() * 0.5;
				// Effets : gravier sur le front, bruits de pose toutes les 20 frappes.
				double at = fromP0 ? Math.min(w.progress, len) : Math.max(0, len - w.progress);
				Vec3 q = seg.posAt(at);
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
					Blocks.GRAVEL.defaultBlockState()), q.x, q.y + 0.3, q.z, 10, 0.7, 0.1, 0.7, 0.05);
				if (ticks % 20L == 0L) {
					level.playSound(null, tip.x, tip.y + 0.5, tip.z, SoundEvents.ANVIL_PLACE,
						SoundSource.BLOCKS, 0.7f, 1.45f + 0.15f * (float) Math.random());
					level.playSound(null, tip.x, tip.y + 0.5, tip.z, SoundEvents.CHAIN_PLACE,
						SoundSource.BLOCKS, 0.6f, 0.8f);
				}
				if (w.progress < len) {
					tell(t, cars, w, String.format(
						"§6Chantier : %.0f / %.0f m  §7·  %d voies%s",
						w.progress, len, rails, fillN > 0 ? ", " + fillN + " " + matName : ""));
					continue;
				}
				// Tronçon fini : consommer les matériaux et poser la voie.
				take(boxes, track, rails);
				if (fillN > 0) take(boxes, fillItem, fillN);
				removePlan(pl.id());
				// Items handed back during the commits are offered to each storage box in turn,
				// stopping once the stack is fully placed. woodSink is cleared right after, so it
				// only applies during these commits.
				woodSink = st -> {                   // objets rendus -> wagons
					for (SimpleContainer b : boxes) {
						st = b.addItem(st);
						if (st.isEmpty()) return;
					}
				};
				commitSegment(level, seg, mat, r);
				if (twin != null) {                  // la deuxième voie
					removePlan(twin.id());
					commitSegment(level, twin.seg(), mat, r2);
				}
				woodSink = null;
				work.remove(t.id);
				// The message throttle field on this Work is reset before the completion notice;
				// the Work itself is already off the map.
				w.nextMsg = 0;
				tell(t, cars, w, String.format(twin != null
					? "§a✔ Voie double construite : %.0f m" : "§a✔ Voie construite : %.0f m", len));
				LOG.info("[chantier] train #{} : voie construite ({} m)", t.id, Math.round(len));
				level.playSound(null, q.x, q.y, q.z, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.6f, 1.2f);
			} else {
				// Reports the first segment's obstacle if it failed, otherwise the twin's.
				BlockPos o2 = !r.ok() ? r.obstacle() : r2.obstacle();
				tell(t, cars, w, String.format("§cChantier bloqué : obstacle en %d %d %d (%s)",
					o2.getX(), o2.getY(), o2.getZ(),
					level.getBlockState(o2).getBlock().getName().getString()));
			}
		}
	}

	/** Tunnelier : creuse le tronçon en tunnel au fil de l'avance, consomme
	 *  les voussoirs au fur et à mesure, puis pose la voie une fois le
	 *  tunnel fini. */
	private void boreTick(TrainState t, TrainCarEntity[] cars, int li, Work w,
						  PlannedTrack pl, boolean fromP0, ServerLevel level) {
		TrackSegment seg = pl.seg();
		double len = seg.length();
		// Only a borer in the layer slot can dig; a plain track layer stops here every tick.
		if (!t.cars[li].isBorer()) {
			tell(t, cars, w, "§cTracé en tunnel : il faut un tunnelier en bout du train " +
				"de travaux (le poseur de voie ne creuse pas)");
			return;
		}
		List<SimpleContainer> boxes = storages(t);
		Item track = ModBlocks.TRACK_ITEM.get();
		Item vous = ModBlocks.TUNNEL_SEGMENT.get();
		PlannedTrack twin = pl.partner() >= 0 ? data.plans.get(pl.partner()) : null;
		// Profil simple, ou profil commun d'une paire de voies.
		TunnelBore.Profile prof = twin == null ? TunnelBore.SINGLE : pairProfile(seg, twin.seg());
		// Ring count is the length rounded up, times tracks: 30.4 m gives 31 single or 62 double.
		int perM = twin == null ? 1 : 2;     // 1 voussoir/m solo, 2/m double
		int rails = cost(seg) + (twin == null ? 0 : cost(twin.seg()));
		int needV = (int) Math.ceil(len) * perM;
		// Avance par frappe ; les voussoirs suivent le front.
		double step = RailConfig.BUILD_RATE.get() * (twin == null ? 0.2 : 0.13);
		double np = Math.min(len, w.progress + step);
		// Rings owed this tick cover every metre started up to np, capped at needV, minus those
		// already taken. Single track from 0 with a 0.2 step gives np 0.2 and min(31,1)−0=1. Later
		// ticks owe 0 until np reaches 1.0, then 1 again.
		int voussoirs = Math.min(needV, ((int) Math.floor(np) + 1) * perM) - w.segs;
		int haveR = count(boxes, track);
		int haveV = count(boxes, vous);
		// The full rail count must be aboard on every tick, though rails are taken only at the
		// end.
		if (haveR < rails || haveV < Math.max(0, voussoirs)) {
			starved.putIfAbsent(t.id, ticks);
			tell(t, cars, w, String.format(
				"§cTunnel : matériaux manquants — %d/%d voies ferrées, %d/%d voussoirs " +
				"(anneau suivant)", haveR, rails, haveV, Math.max(1, voussoirs)));
			return;
		}
		starved.remove(t.id);
		// Cellules à creuser, calculées une fois par tronçon.
		List<TunnelBore.Cell> profile = boreCells.computeIfAbsent(pl.id(),
			k -> portalCells(level, seg, prof));
		// A from of -1 on the first tick also covers cells at distance 0 or less, at the portal.
		double from = w.progress <= 0 ? -1 : w.progress;  // première frappe : inclut le portail
		for (TunnelBore.Cell c : profile) {
			// Converts the cell's position to a distance from the building start when working from
			// p3.
			double key = fromP0 ? c.s() : len - c.s();
			if (key <= from) continue;                      // déjà creusé
			// Cells past the new front wait, except once np reaches the length, when all remaining
			// cells are dug.
			if (key > np && np < len) continue;             // front pas encore là
			if (!level.isLoaded(c.pos())) {
				tell(t, cars, w, "§eTunnel : la suite est trop loin (zone non chargée)");
				return;
			}
			String err = boreCell(level, c, boxes);
			if (err != null) {
				tell(t, cars, w, err);
				// On a failed cell, progress is set just before it so the next tick retries it.
				// The return skips ring consumption for this tick.
				w.progress = Math.max(0.0, key - 0.01);  // reprendre à cette cellule
				return;
			}
		}
		if (voussoirs > 0) {               // voussoirs de la tranche creusée
			take(boxes, vous, voussoirs);
			w.segs += voussoirs;
		}
		w.progress = np;
		// Anime le tunnelier pendant 15 ticks.
		if (cars[li] != null) cars[li].markBoring(level.getGameTime() + 15);
		Vec3 face = seg.posAt(fromP0 ? Math.min(np, len) : Math.max(0, len - np));
		// Bruit de creusement toutes les 20 frappes ; poussière à chaque frappe.
		if (ticks % 20L == 0L)
			level.playSound(null, face.x, face.y + 2, face.z,
				SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1.2f, 0.6f);
		level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
			net.minecraft.core.particles.ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
			face.x, face.y + 2.4, face.z, 25, 1.4, 1.4, 1.4, 0.1);
		if (w.progress < len) {
			tell(t, cars, w, String.format(
				"§6⛏ Tunnel : %.1f / %.0f m  §7·  voussoirs %d  ·  voies %d",
				w.progress, len, haveV, haveR));
			return;
		}
		// Tunnel fini : remblai et pose de la voie.
		TrackPlanner.Limits lim = limits();
		BlockState mat = fillState(seg.fill);
		TrackFill.Result r = TrackFill.compute(level, seg, trackNet,
			pl.fill() && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
		TrackFill.Result r2 = twin == null ? null : TrackFill.compute(level, twin.seg(),
			trackNet, twin.fill() && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
		// Once fully dug, progress stays at the length, so any obstacle or fill shortage is
		// retried every tick without redigging.
		if (!r.ok() || (r2 != null && !r2.ok())) {
			BlockPos o2 = !r.ok() ? r.obstacle() : r2.obstacle();
			tell(t, cars, w, String.format("§cTunnel : obstacle en %d %d %d (%s)", o2.getX(),
				o2.getY(), o2.getZ(), level.getBlockState(o2).getBlock().getName().getString()));
			return;
		}
		int fillN = r.fill().size() + (r2 == null ? 0 : r2.fill().size());
		if (fillN > 0 && count(boxes, mat.getBlock().asItem()) < fillN) {
			tell(t, cars, w, String.format("§cTunnel : remblai %d %s manquant", fillN,
				mat.getBlock().getName().getString()));
			return;
		}
		take(boxes, track, rails);
		if (fillN > 0) take(boxes, mat.getBlock().asItem(), fillN);
		// La voie est posée avec le revêtement de tunnel.
		boreCells.remove(pl.id());
		removePlan(pl.id());
		commitSegment(level, seg.withFill("paxrail:tunnel_lining"), mat, r);
		if (twin != null) {
			boreCells.remove(twin.id());
			removePlan(twin.id());
			commitSegment(level, twin.seg().withFill("paxrail:tunnel_lining"), mat, r2);
		}
		work.remove(t.id);
		LOG.info("[tunnel] train #{} : {} m de tunnel creusés", t.id, Math.round(len));
		level.playSound(null, face.x, face.y, face.z, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.6f, 0.9f);
	}

	private static BlockState fillState(String id) {
		// A null id is parsed as an empty string; an id that resolves to no block, or to air,
		// gives cobblestone.
		Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(id == null ? "" : id));
		return (b == null || b == Blocks.AIR ? Blocks.COBBLESTONE : b).defaultBlockState();
	}
}
