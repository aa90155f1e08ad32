// Stand-in for the host (Minecraft), written from the mod's calls: a shader uniform that keeps the values set.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final float[] values = new float[3];

    public void set(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    public void upload() {}

    public float[] values() { return values.clone(); }
}
