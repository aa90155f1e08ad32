package fr.beltavan.rail.server;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;

/**
 * Traçage de ligne : remonte une rangée de rails depuis un bloc
 * jusqu'à ses deux extrémités.
 *
 * On avance un cran à la fois, vers un voisin à au plus ~2 blocs en
 * plan et 1 bloc en dénivelé, choisi selon son alignement avec
 * l'avance et son cap.
 */
public final class TrackTracer {
    /** Garde-fou : nombre maximal de pas dans chaque sens. */
    public static final int MAX_NODES = 30_000;

    private TrackTracer() {
    }

    /** Direction unitaire d'un cap (pas de 22,5°). */
    public static double[] dir(int angle) {
        double a = Math.toRadians(angle * 22.5);
        return new double[] {-Math.sin(a), Math.cos(a)};
    }

    /** Toute la rangée contenant {@code start}, extrémité à extrémité.
     *  Chaque sens est limité à {@link #MAX_NODES} pas. */
    public static java.util.List<BlockPos> trace(it.unimi.dsi.fastutil.longs.Long2ByteMap tracks,
                                                 BlockPos start) {
        if (!tracks.containsKey(start.asLong())) return java.util.List.of();
        it.unimi.dsi.fastutil.longs.LongSet visited = new LongOpenHashSet();
        visited.add(start.asLong());
        double[] d = dir(tracks.get(start.asLong()));
        java.util.List<BlockPos> fwd = walk(tracks, start, d[0], d[1], visited);
        java.util.List<BlockPos> back = walk(tracks, start, -d[0], -d[1], visited);
        java.util.Collections.reverse(back);
        back.add(start);
        back.addAll(fwd);
        return back;
    }

    /** Marche dans un sens depuis {@code start} (non inclus). */
    private static java.util.List<BlockPos> walk(
            it.unimi.dsi.fastutil.longs.Long2ByteMap tracks, BlockPos start,
            double fx, double fz,
                                                 it.unimi.dsi.fastutil.longs.LongSet visited) {
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        BlockPos cur = start;
        while (out.size() < MAX_NODES) {
            BlockPos best = null;
            double bestScore = Double.MAX_VALUE;
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    // voisins à au plus ~2 blocs en plan
                    double r = Math.sqrt(dx * dx + dz * dz);
                    if (r > 2.3) continue;
                    double vx = dx / r, vz = dz / r;
                    // le pas doit suivre l'avance : environ 40° de tolérance
                    double ahead = vx * fx + vz * fz;
                    if (ahead < 0.77) continue;
                    for (int dy = -1; dy <= 1; dy++) {
                        long k = BlockPos.asLong(cur.getX() + dx,
                                cur.getY() + dy, cur.getZ() + dz);
                        if (!tracks.containsKey(k) || visited.contains(k))
                            continue;
                        double[] d = dir(tracks.get(k));
                        // le cap du voisin doit suivre le pas ; score :
                        // distance, avance, alignement du cap, dénivelé
                        double gauge = java.lang.Math.abs(d[0] * vx + d[1] * vz);
                        if (gauge < 0.7) continue;
                        double score = r - ahead - 0.5 * gauge + 0.1
                                * java.lang.Math.abs(dy);
                        if (score < bestScore) {
                            bestScore = score;
                            best = BlockPos.of(k);
                        }
                    }
                }
            if (best == null) break;
            visited.add(best.asLong());
            out.add(best);
            // la nouvelle avance est le cap du rail, retourné s'il pointe contre le pas
            double sx = best.getX() - cur.getX(), sz = best.getZ() - cur.getZ();
            double[] d = dir(tracks.get(best.asLong()));
            if (d[0] * sx + d[1] * sz < 0) {
                d[0] = -d[0];
                d[1] = -d[1];
            }
            fx = d[0];
            fz = d[1];
            cur = best;
        }
        return out;
    }
}
