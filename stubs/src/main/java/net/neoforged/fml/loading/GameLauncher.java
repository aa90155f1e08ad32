// Stand-in for the host (Minecraft and NeoForge): the game's start. It loads the @Mod class on a mod bus,
// registers the @EventBusSubscriber classes of the running side, posts the registration events, starts a server
// with a flat overworld, logs in one operator player, then runs the chat commands read from standard input while
// the server ticks 20 times a second. Options: --client (also plays the client's part), --territoires (loads the
// Territoires mod, so that ModList.isLoaded("paxterritoires") is true).
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class GameLauncher {
    /** The packages of the mods, scanned for @Mod and @EventBusSubscriber classes (Territoires first). */
    private static final String MOD_PACKAGE = "fr/beltavan/rail", TERRITOIRES_PACKAGE = "fr/beltavan/territoires";
    private static IEventBus modBus;

    public final MinecraftServer server;
    public final ServerPlayer player;

    /** Loads the mod (once per JVM: registries are global), then starts a server and logs the player in. */
    public GameLauncher(boolean client, boolean territoires) throws Exception {
        if (modBus == null) load(territoires);
        server = new MinecraftServer(true);
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(new byte[] {1}), "Joueur"));
        player.setPermissionLevel(4);
        server.getPlayerList().placeNewPlayer(player);
    }

    private static void load(boolean territoires) throws Exception {
        modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer("paxrail");
        // Les entrées vanilla d'abord, sous minecraft:<nom>.
        for (Class<?> v : List.of(Blocks.class, Fluids.class, Items.class, MenuType.class))
            Class.forName(v.getName(), true, v.getClassLoader());
        Dist side = Dist.DEDICATED_SERVER;
        List<Class<?>> classes = new ArrayList<>(territoires ? modClasses(TERRITOIRES_PACKAGE) : List.of());
        classes.addAll(modClasses(MOD_PACKAGE));
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class)) {
                ModContainer mod = c.getName().startsWith(MOD_PACKAGE.replace('/', '.')) ? container
                        : new ModContainer(c.getAnnotation(Mod.class).value());
                c.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, mod);
            }
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (s != null && List.of(s.value()).contains(side)) {
                (s.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            }
        }
        RegisterEvent.postAll(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        for (var tab : List.of(CreativeModeTabs.BUILDING_BLOCKS, CreativeModeTabs.FUNCTIONAL_BLOCKS,
                CreativeModeTabs.REDSTONE_BLOCKS, CreativeModeTabs.TOOLS_AND_UTILITIES, CreativeModeTabs.INGREDIENTS)) {
            modBus.post(new BuildCreativeModeTabContentsEvent(tab));
        }
    }

    /** The classes of a package, found on the class path (directories or jars). */
    private static List<Class<?>> modClasses(String pkg) throws Exception {
        List<Class<?>> out = new ArrayList<>();
        ClassLoader cl = GameLauncher.class.getClassLoader();
        for (URI root : Collections.list(cl.getResources(pkg)).stream().map(GameLauncher::uri).toList()) {
            FileSystem jar = root.getScheme().equals("jar") ? FileSystems.newFileSystem(root, Map.of()) : null;
            Path base = Path.of(root);
            try (Stream<Path> files = Files.walk(base)) {
                for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                    String rel = base.relativize(p).toString().replace(File.separatorChar, '/');
                    if (!rel.endsWith(".class")) continue;
                    String name = (pkg + "/" + rel).replace('/', '.').replace(".class", "");
                    out.add(Class.forName(name, false, cl));
                }
            } finally {
                if (jar != null) jar.close();
            }
        }
        return out;
    }

    private static URI uri(java.net.URL u) {
        try {
            return u.toURI();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs one line typed in the chat by the player: a command, or one of the game's own /tick sprint N,
     *  /tp X Y Z [YAW] and /gamemode creative|survival. */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w.length == 3 && w[0].equals("/tick") && w[1].equals("sprint")) {
            tick(Integer.parseInt(w[2]));
            return;
        }
        if ((w.length == 4 || w.length == 5) && w[0].equals("/tp")) {
            player.moveTo(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                    w.length == 5 ? Float.parseFloat(w[4]) : player.getYRot(), 0);
            return;
        }
        if (w.length == 2 && w[0].equals("/gamemode")) {
            player.getAbilities().instabuild = w[1].equals("creative");
            return;
        }
        CommandSourceStack src = player.createCommandSourceStack();
        server.getCommands().performPrefixedCommand(src, line.trim());
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** End of the game: ServerStoppingEvent, then the server saves. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        server.saveEverything(true, true, true);
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public static void main(String[] args) throws Exception {
        List<String> a = List.of(args);
        GameLauncher game = new GameLauncher(a.contains("--client"), a.contains("--territoires"));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String eof = new String("EOF");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) if (!l.isBlank()) lines.add(l);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(eof);
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            String l = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (l == eof) break;
            if (l != null) {
                System.out.println("> " + l);
                game.command(l);
                continue;
            }
            game.tick(1);
            next += 50_000_000L;
        }
        game.stop();
        System.exit(0);
    }
}
