// Stand-in for the host (JourneyMap), written from the mod's calls: a client map plugin.
package journeymap.api.v2.client;

public interface IClientPlugin {
    String getModId();

    void initialize(IClientAPI api);
}
