// Stand-in for the host (Minecraft), written from the mod's calls: chat colours.
package net.minecraft;

public enum ChatFormatting {
    DARK_GREEN, DARK_GRAY, GRAY, GOLD, GREEN, AQUA, RED, YELLOW, WHITE
}
