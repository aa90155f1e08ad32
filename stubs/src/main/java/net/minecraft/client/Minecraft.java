// Stand-in for the host (Minecraft), written from the mod's calls: the client singleton (world, player, screen, options, renderers).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public HitResult hitResult;
    /** Link to the server; null when not connected. */
    public ClientPacketListener connection;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    private final Window window = new Window(854, 480, 2);
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private Minecraft() {}

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Opens a screen (null closes the current one). */
    public void setScreen(Screen s) {
        screen = s;
        if (s != null) s.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** A single-player game pauses while a pausing screen is open. */
    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }

    public Entity getCameraEntity() { return player; }

    public ClientPacketListener getConnection() { return connection; }

    /** Queues a task for the client thread; see {@link #runTasks()}. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, as the client thread does once per frame. */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    public SoundManager getSoundManager() { return soundManager; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public ModelManager getModelManager() { return modelManager; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public Window getWindow() { return window; }
}
