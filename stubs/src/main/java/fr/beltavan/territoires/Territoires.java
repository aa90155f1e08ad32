// Stand-in for the Territoires mod, written from the compat code's calls: the mod's entry point, which runs its
// freight runs once a second on the server.
package fr.beltavan.territoires;

import fr.beltavan.territoires.fret.FreightService;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod(Territoires.MODID)
public final class Territoires {
    public static final String MODID = "paxterritoires";

    public Territoires(IEventBus modBus, ModContainer container) {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> {
            if (e.getServer().getTickCount() % 20 == 0) FreightService.tick(e.getServer());
        });
    }
}
