// Stand-in for the host (Minecraft), written from the mod's calls: who asks for a block's shape (no one in particular).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() { return EMPTY; }
}
