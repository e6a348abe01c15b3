// Stand-in for Minecraft's Packet. A serverbound packet calls its handler on the listener;
// a clientbound one is printed by the stand-in's client (Connection.send).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /**
     * Packets that do not override this are ignored here; in Minecraft every packet has its own
     * handler.
     */
    default void handle(T listener) {
    }
}
