package fr.beltavan.rail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import net.neoforged.fml.loading.GameLauncher;

/**
 * Une partie lancée par le lanceur de l'hôte, comme un joueur la joue : chaque ligne est tapée dans
 * le chat, et {@link #run} rend ce que le joueur a reçu pendant ces lignes. Le mod n'est chargé
 * qu'une fois par JVM (surefire lance chaque classe de test dans sa propre JVM).
 */
public final class TestGame implements AutoCloseable {
    public final GameLauncher game;
    private final PrintStream old = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final StringBuilder said = new StringBuilder();

    private TestGame(boolean client, boolean territoires) throws Exception {
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        game = new GameLauncher(client, territoires);
    }

    public static TestGame server() throws Exception { return new TestGame(false, false); }

    public static TestGame client() throws Exception { return new TestGame(true, false); }

    public static TestGame territoires() throws Exception { return new TestGame(false, true); }

    /** Tape les lignes (commandes ou « /tick sprint N ») et rend le texte reçu depuis l'appel
     *  précédent (y compris ce que l'usage d'un objet ou d'un bloc a affiché entre-temps). */
    public String run(String... lines) {
        for (String l : lines) game.command(l);
        String s = out.toString(StandardCharsets.UTF_8);
        out.reset();
        old.print(s);
        return s;
    }

    /** Fait agir le joueur (objet ou bloc utilisé, bloc cassé…) et rend le texte reçu pendant ce temps. */
    public String act(Runnable action) {
        out.reset();
        action.run();
        String s = out.toString(StandardCharsets.UTF_8);
        old.print(s);
        return s;
    }

    /** Fait tourner le serveur, temps réel compris (les tracés se calculent sur un fil à part),
     *  jusqu'à ce que la condition tienne, 60 s au plus. */
    public boolean until(BooleanSupplier done) throws InterruptedException {
        for (long fin = System.nanoTime() + 60_000_000_000L; System.nanoTime() < fin && !done.getAsBoolean(); ) {
            said.append(run("/tick sprint 2"));
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    /** Comme {@link #until}, jusqu'à ce que le joueur reçoive {@code text} ; rend tout ce qu'il a reçu. */
    public String await(String text) throws InterruptedException {
        said.setLength(0);
        until(() -> said.indexOf(text) >= 0);
        return said.toString();
    }

    @Override
    public void close() {
        game.stop();
        System.setOut(old);
    }
}
