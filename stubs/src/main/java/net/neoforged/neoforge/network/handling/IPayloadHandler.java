// Stand-in for the host (NeoForge), written from the mod's calls: receives a decoded payload.
package net.neoforged.neoforge.network.handling;

public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
