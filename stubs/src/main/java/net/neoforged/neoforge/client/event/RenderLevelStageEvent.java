// Stand-in for the host (NeoForge), written from the mod's calls: a stage of the world render, with the camera, matrices and frustum.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Matrix4f modelView;
    private final Matrix4f projection;
    private final DeltaTracker partialTick;
    private final Camera camera;
    private final Frustum frustum;

    public RenderLevelStageEvent(Stage stage, Matrix4f modelView, Matrix4f projection, DeltaTracker partialTick,
                                 Camera camera, Frustum frustum) {
        this.stage = stage;
        this.modelView = modelView;
        this.projection = projection;
        this.partialTick = partialTick;
        this.camera = camera;
        this.frustum = frustum;
    }

    public Stage getStage() { return stage; }

    public Matrix4f getModelViewMatrix() { return modelView; }

    public Matrix4f getProjectionMatrix() { return projection; }

    public DeltaTracker getPartialTick() { return partialTick; }

    public Camera getCamera() { return camera; }

    public Frustum getFrustum() { return frustum; }

    /**
     * Just two stages, as an enum; NeoForge's Stage is a class with many more stages, so code
     * checking stages here only ever sees these two.
     */
    public enum Stage {
        AFTER_CUTOUT_BLOCKS, AFTER_PARTICLES
    }
}
