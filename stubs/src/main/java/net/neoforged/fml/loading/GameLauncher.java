// Stand-in for the host (Minecraft and NeoForge): the game's start. It loads the @Mod class on a mod bus,
// registers the @EventBusSubscriber classes of the running side, posts the registration events, starts a server
// with a flat overworld, logs in one operator player, then runs the chat commands read from standard input while
// the server ticks 20 times a second. Options: --client (also plays the client's part, see the client section),
// --territoires (loads the Territoires mod, so that ModList.isLoaded("paxterritoires") is true).
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.common.JourneyMapPlugin;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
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
    private static boolean clientLoaded;

    public final MinecraftServer server;
    public final ServerPlayer player;
    /** Whether this game plays the client's part (then Minecraft.getInstance() is the player's client). */
    public final boolean client;

    /** Loads the mod (once per JVM: registries are global), then starts a server and logs the player in. */
    public GameLauncher(boolean client, boolean territoires) throws Exception {
        this.client = client;
        if (modBus == null) load(territoires, client);
        else if (client && !clientLoaded) throw new IllegalStateException("Mod loaded without its client part in this JVM");
        server = new MinecraftServer(true);
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(new byte[] {1}), "Joueur"));
        player.setPermissionLevel(4);
        if (client) join();
        server.getPlayerList().placeNewPlayer(player);
    }

    private static void load(boolean territoires, boolean client) throws Exception {
        modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer("paxrail");
        // Les entrées vanilla d'abord, sous minecraft:<nom>.
        for (Class<?> v : List.of(Blocks.class, Fluids.class, Items.class, MenuType.class))
            Class.forName(v.getName(), true, v.getClassLoader());
        Dist side = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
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
        if (client) loadClient(classes);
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
            if (client) { // the client's view changes only when a yaw is given
                LocalPlayer me = Minecraft.getInstance().player;
                me.moveTo(player.getX(), player.getY(), player.getZ(), w.length == 5 ? player.getYRot() : me.getYRot(),
                        w.length == 5 ? 0 : me.getXRot());
            }
            return;
        }
        if (w.length == 2 && w[0].equals("/gamemode")) {
            player.getAbilities().instabuild = w[1].equals("creative");
            return;
        }
        CommandSourceStack src = player.createCommandSourceStack();
        server.getCommands().performPrefixedCommand(src, line.trim());
    }

    /** n game ticks; with a client, each is followed by a client tick and a frame (a pausing screen stops the server). */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            if (!client || !Minecraft.getInstance().isPaused()) server.tick();
            if (client) clientTick();
        }
    }

    /** End of the game: the client logs out, then ServerStoppingEvent and the server saves. */
    public void stop() {
        if (client) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(null);
            mc.gui.overlayMessage = null; // the action bar of the world left does not show in the next one
            mc.level = null;
            mc.player = null;
            mc.connection = null;
            NetworkRegistry.setClient(null);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        server.saveEverything(true, true, true);
        ServerLifecycleHooks.setCurrentServer(null);
    }

    // ---- the client's part (--client): the same player's game client, on this integrated server ----

    private static final EntityRenderDispatcher DISPATCHER = new EntityRenderDispatcher();
    private static final Map<EntityType<?>, EntityRenderer<?>> RENDERERS = new HashMap<>();
    private static final List<LayeredDraw.Layer> LAYERS = new ArrayList<>();
    /** The map API handed to the @JourneyMapPlugin class, as JourneyMap does. */
    public static final IClientAPI MAP = new IClientAPI();
    /** The 2D drawing of the last frame: the HUD layers, then the open screen at (mouseX, mouseY). */
    public GuiGraphics gui;
    public int mouseX, mouseY;
    /** The camera of the last frame. */
    public static final Camera CAMERA = DISPATCHER.camera;
    private String overlayShown;
    private int chatShown;

    /** At start: the client registration events, the first resource load, and the map plugin's initialize. */
    private static void loadClient(List<Class<?>> classes) throws Exception {
        clientLoaded = true;
        EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(DISPATCHER);
        modBus.post(new EntityRenderersEvent.RegisterRenderers()).renderers().forEach((t, p) -> RENDERERS.put(t, p.create(ctx)));
        modBus.post(new RegisterMenuScreensEvent()).screens().forEach(MenuScreens::register);
        modBus.post(new RegisterKeyMappingsEvent());
        LAYERS.addAll(modBus.post(new RegisterGuiLayersEvent()).layers().values());
        for (var l : modBus.post(new RegisterClientReloadListenersEvent()).listeners()) l.onResourceManagerReload(new ResourceManager() {});
        for (Class<?> c : classes)
            if (c.isAnnotationPresent(JourneyMapPlugin.class)) ((IClientPlugin) c.getConstructor().newInstance()).initialize(MAP);
    }

    /** Login seen from the client: its copy of the level, its player (same id) and its link to the server. */
    private void join() {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(server.overworld().dimension(), server.registryAccess());
        mc.player = new LocalPlayer(mc.level, player.blockPosition(), player.getYRot(), player.getGameProfile());
        mc.player.setId(player.getId());
        mc.level.addEntity(mc.player);
        mc.connection = new ClientPacketListener(mc, player);
        NetworkRegistry.setClient(() -> mc.player);
        chatShown = mc.gui.chat.size();
    }

    /** One client tick (packets, screen, aim, entities, ClientTickEvent.Post, sounds), then one frame. */
    private void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        mc.runTasks();
        mc.connection.receive();
        if (mc.screen != null) mc.screen.tick();
        mc.hitResult = mc.player.pick(4.5, 1f, false);
        if (!mc.isPaused()) mc.level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        mc.getSoundManager().tick();
        render(mc, 1f); // a frame at the end of the tick
        String o = mc.gui.overlayMessage == null ? null : mc.gui.overlayMessage.getString();
        if (o != null && !o.equals(overlayShown)) System.out.println("[action bar] " + o);
        overlayShown = o;
        for (; chatShown < mc.gui.chat.size(); chatShown++) System.out.println("[chat] " + mc.gui.chat.get(chatShown).getString());
    }

    /** A frame: the camera (detached when not in first person), the render stages with the entities between, the GUI. */
    @SuppressWarnings("unchecked")
    private void render(Minecraft mc, float pt) {
        float yaw = mc.player.getViewYRot(pt), pitch = mc.player.getViewXRot(pt);
        Vec3 eye = mc.player.getEyePosition();
        boolean detached = mc.options.getCameraType() != CameraType.FIRST_PERSON;
        if (detached) {
            float d = NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(4f)).getDistance();
            eye = eye.subtract(mc.player.getLookAngle().scale(d));
        }
        Camera cam = CAMERA;
        cam.setup(eye, yaw, pitch);
        Matrix4f view = new Matrix4f().rotation(cam.rotation().conjugate(new Quaternionf()));
        Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(70),
                (float) mc.getWindow().getGuiScaledWidth() / mc.getWindow().getGuiScaledHeight(), 0.05f, 1024f);
        Frustum frustum = new Frustum(view, proj);
        frustum.prepare(eye.x, eye.y, eye.z);
        DeltaTracker delta = new DeltaTracker(pt);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        mc.font.batched.clear(); // the world texts of this frame only
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, view, proj, delta, cam, frustum));
        for (Entity e : mc.level.entitiesForRendering()) {
            EntityRenderer<Entity> r = (EntityRenderer<Entity>) RENDERERS.get(e.getType());
            if (r == null || (e == mc.player && !detached) || !r.shouldRender(e, frustum, eye.x, eye.y, eye.z)) continue;
            PoseStack ps = new PoseStack();
            ps.translate(e.getX() - eye.x, e.getY() - eye.y, e.getZ() - eye.z);
            r.render(e, e.getViewYRot(pt), pt, ps, buffers, LevelRenderer.getLightColor(mc.level, e.blockPosition()));
        }
        buffers.endBatch();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, view, proj, delta, cam, frustum));
        buffers.endBatch();
        gui = new GuiGraphics(mc);
        for (LayeredDraw.Layer l : LAYERS) l.render(gui, delta);
        if (mc.screen != null) mc.screen.render(gui, mouseX, mouseY, pt);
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
