// Stand-in for the host (Minecraft), written from the mod's calls: the client's link to the server (present while
// connected). In this single-player loopback, receive() takes each tick what the host's own packets carry: blocks,
// entities (data, moves, riders), the player's state and the menus it opened; the client sends its view, its sneak,
// the vehicle it drives and the closing of a menu's screen.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public class ClientPacketListener {
    private final Minecraft mc;
    /** The same player on the integrated server. */
    private final ServerPlayer server;

    public ClientPacketListener(Minecraft mc, ServerPlayer server) {
        this.mc = mc;
        this.server = server;
    }

    public void receive() {
        ClientLevel level = mc.level;
        LocalPlayer me = mc.player;
        server.serverLevel().sendBlocksTo(level);
        Set<Integer> seen = new HashSet<>();
        for (Entity e : server.serverLevel().getAllEntities()) {
            if (e == server || e.isRemoved()) continue;
            Entity c = level.getEntity(e.getId());
            if (c == null) {
                c = e.getType().create(level);
                if (c == null) continue;
                c.setId(e.getId());
                c.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                level.addEntity(c);
            } else if (c.isControlledByLocalInstance()) {
                e.setPos(c.getX(), c.getY(), c.getZ()); // driven here: the server takes the vehicle's move
                e.setYRot(c.getYRot());
            } else {
                c.lerpTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot(), 3);
            }
            c.getEntityData().assignValues(e.getEntityData());
            seen.add(e.getId());
        }
        for (Entity c : level.entitiesForRendering())
            if (c != me && !seen.contains(c.getId())) level.removeEntity(c.getId(), Entity.RemovalReason.DISCARDED);
        for (Entity e : server.serverLevel().getAllEntities()) {
            Entity c = e == server ? me : level.getEntity(e.getId());
            Entity v = e.getVehicle() == null ? null : level.getEntity(e.getVehicle().getId());
            if (c == null || c.getVehicle() == v) continue;
            if (v == null) c.stopRiding();
            else c.startRiding(v, true);
        }
        // The player: its place (a rider is seated by its vehicle), game mode and inventory; its view and sneak go back.
        if (!me.isPassenger()) me.setPos(server.getX(), server.getY(), server.getZ());
        me.getAbilities().instabuild = server.getAbilities().instabuild;
        Inventory inv = server.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) me.getInventory().setItem(i, inv.getItem(i).copy());
        me.getInventory().selected = inv.selected;
        server.setYRot(me.getYRot());
        server.setXRot(me.getXRot());
        server.setShiftKeyDown(me.isShiftKeyDown());
        // Menus: opened ones get their screen, the open one its contents, a closed one closes.
        for (ServerPlayer.OpenScreen o : server.openScreens) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(o.data()), level.registryAccess());
            MenuScreens.create(o.type(), mc, o.containerId(), o.title(), buf);
        }
        server.openScreens.clear();
        if (me.containerMenu != me.inventoryMenu) {
            boolean same = server.containerMenu.containerId == me.containerMenu.containerId;
            if (same && mc.screen == null) server.closeContainer(); // the player closed the screen
            else if (same) server.containerMenu.sendTo(me.containerMenu);
            else mc.setScreen(null);
            if (!same || mc.screen == null) me.containerMenu = me.inventoryMenu;
        }
    }
}
