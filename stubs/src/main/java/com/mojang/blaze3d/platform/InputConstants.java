// Stand-in for the host (Minecraft), written from the mod's calls: key codes (GLFW numbering) and input types.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_A = 65;
    public static final int KEY_D = 68;
    public static final int KEY_H = 72;
    public static final int KEY_I = 73;
    public static final int KEY_M = 77;
    public static final int KEY_R = 82;
    public static final int KEY_S = 83;
    public static final int KEY_V = 86;
    public static final int KEY_W = 87;
    public static final int MOUSE_BUTTON_LEFT = 0;

    private InputConstants() {}

    public enum Type {
        KEYSYM, MOUSE
    }
}
