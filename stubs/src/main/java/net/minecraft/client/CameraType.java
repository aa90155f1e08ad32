// Stand-in for the host (Minecraft), written from the mod's calls: first or third person view.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK
}
