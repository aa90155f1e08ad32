package fr.beltavan.rail.core;

/**
 * Cinématique pure d'une rame. Machine d'états : RUNNING → (arrêt) →
 * DWELLING → RUNNING, sens inversé en bout de ligne. PARKED et MANUAL sont
 * traités à part.
 */
public final class TrainMotion {

    /**
     * Réglages de marche ; les variantes {@code *Hs} s'appliquent aux rames
     * grande vitesse.
     */
    public record Params(double maxSpeed, double accel, double decel,
            int dwellTicks, double gap, double maxSpeedHs, double accelHs) {

        public double max(final TrainState t) {
            return t.highSpeed() ? maxSpeedHs : maxSpeed;
        }

        public double acc(final TrainState t) {
            return t.highSpeed() ? accelHs : accel;
        }
    }

    /** Résultat notable d'un tick. */
    public enum Event {NONE, ARRIVED, DEPARTED}

    /** Perte de vitesse par tick en marche sur l'erre (mode manuel). */
    public static final double COAST = 0.00025;

    private TrainMotion() {
    }

    /** Abscisse minimale de la tête : la rame entière tient sur la voie. */
    public static double minHead(final TrainState t, final Params p) {
        return t.span(p.gap());
    }

    /** Avance la rame d'un tick ; mute seulement {@code t}. */
    public static Event step(final TrainState t, final RailLine line, final Params p) {
        final Spline sp = line.spline();
        if (sp == null) return Event.NONE;
        final double min = Math.min(minHead(t, p), sp.length());
        final double max = sp.length();
        t.head = Math.max(min, Math.min(max, t.head));

        if (t.phase == TrainState.Phase.PARKED) {
            // À l'arrêt : la vitesse résiduelle se dissipe, tête bornée.
            if (t.speed > 0) {
                t.speed = Math.max(0, t.speed - p.decel());
                t.head = Math.max(min, Math.min(max, t.head + t.dir * t.speed));
            }
            return Event.NONE;
        }

        if (t.phase == TrainState.Phase.MANUAL) {
            // La notche fixe la vitesse cible.
            final double top = p.max(t);
            if (t.notch > 0) {
                final double target = top * t.notch / (double) TrainState.NOTCH_MAX;
                if (t.speed < target) {
                    t.speed = Math.min(target, t.speed + p.acc(t) * (0.4 + 0.15 * t.notch));
                } else {
                    t.speed = Math.max(target, t.speed - COAST);
                }
            } else if (t.notch == 0) {
                t.speed = Math.max(0, t.speed - COAST);
            } else {
                final double k = t.notch <= TrainState.NOTCH_EMERGENCY
                        ? 2.5 : (-t.notch) / (double) -TrainState.NOTCH_BRAKE_MAX;
                t.speed = Math.max(0, t.speed - p.decel() * k);
            }
            final double mNext = t.head + t.dir * t.speed;
            if (mNext >= max || mNext <= min) {
                t.head = Math.max(min, Math.min(max, mNext));
                t.speed = 0;
            } else {
                t.head = mNext;
            }
            return Event.NONE;
        }

        if (t.phase == TrainState.Phase.DWELLING) {
            if (--t.timer > 0) return Event.NONE;
            // Demi-tour en bout de ligne.
            if (t.head >= max - 0.01) t.dir = -1;
            else if (t.head <= min + 0.01) t.dir = 1;
            t.phase = TrainState.Phase.RUNNING;
            return Event.DEPARTED;
        }

        final double target = nextStop(t, line, min, max);
        if (Double.isInfinite(target)) {
            t.speed = Math.min(p.max(t), t.speed + p.acc(t));
            final double next = t.head + t.dir * t.speed;
            // Extrémité ouverte : la tête s'arrête quand même au bout de la voie.
            if (next >= max || next <= min) {
                t.head = Math.max(min, Math.min(max, next));
                t.speed = 0;
            } else {
                t.head = next;
            }
            return Event.NONE;
        }

        final double dist = Math.abs(target - t.head);
        final double brake = (t.speed * t.speed) / (2.0 * p.decel());
        if (dist <= brake + t.speed) {
            t.speed = Math.max(0.02, t.speed - p.decel());
        } else {
            t.speed = Math.min(p.max(t), t.speed + p.acc(t));
        }
        if (t.speed >= dist - 0.001) {
            t.head = target;
            t.speed = 0;
            t.phase = TrainState.Phase.DWELLING;
            t.timer = p.dwellTicks();
            return Event.ARRIVED;
        }
        t.head += t.dir * t.speed;
        return Event.NONE;
    }

    /**
     * Prochain arrêt dans le sens de marche ; à défaut l'extrémité de la
     * voie, ou ±infini si cette extrémité est ouverte.
     */
    public static double nextStop(final TrainState t, final RailLine line, final double min, final double max) {
        if (t.dir > 0) {
            for (final RailLine.Station s : line.stations) {
                if (s.s() > t.head + 1e-6 && s.s() <= max) return s.s();
            }
            return line.openEnd ? Double.POSITIVE_INFINITY : max;
        }
        for (int i = line.stations.size() - 1; i >= 0; i--) {
            final double s = line.stations.get(i).s();
            if (s < t.head - 1e-6 && s >= min) return s;
        }
        return line.openStart ? Double.NEGATIVE_INFINITY : min;
    }
}
