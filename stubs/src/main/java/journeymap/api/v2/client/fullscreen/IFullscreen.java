// Stand-in for the host (JourneyMap), written from the mod's calls: the fullscreen map as seen by plugins.
package journeymap.api.v2.client.fullscreen;

public interface IFullscreen {
    UIState getUiState();
}
