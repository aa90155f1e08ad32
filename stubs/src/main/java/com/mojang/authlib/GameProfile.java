// Stand-in for the host (Minecraft's authlib), written from the mod's calls: a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
    public String getName() { return name; }
}
