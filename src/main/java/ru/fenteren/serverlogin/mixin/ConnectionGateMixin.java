/*
 * For game listeners whose player AuthGate still reports locked, drops each inbound packet that
 * PacketPolicy does not allow at the point it is dispatched. Dropped packets that need a position
 * bounce schedule a teleport back to the player's anchor on the server thread, with beginBounce
 * and endBounce bracketing each scheduled bounce.
 */
package ru.fenteren.serverlogin.mixin;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.fenteren.serverlogin.gate.AuthGate;
import ru.fenteren.serverlogin.gate.PacketPolicy;

/** Filters inbound game packets from players whose authentication has not completed. */
@Mixin(Connection.class)
public abstract class ConnectionGateMixin {

	@Inject(method = "genericsFtw", at = @At("HEAD"), cancellable = true)
	private static void serverlogin$gate(Packet<?> packet, PacketListener listener, CallbackInfo callback) {
		if (!(listener instanceof ServerGamePacketListenerImpl gameListener)) {
			return;
		}
		ServerPlayer player = gameListener.player;
		if (player == null || !AuthGate.isLocked(player.getUUID(), gameListener)) {
			return;
		}

		if (PacketPolicy.isAllowed(packet)) {
			return;
		}

		callback.cancel();

		// Every successful beginBounce must be matched by endBounce, either just below or in
		// serverlogin$bounce's finally block.
		if (PacketPolicy.needsPositionBounce(packet) && AuthGate.beginBounce(player.getUUID(), gameListener)) {
			MinecraftServer server = player.level().getServer();
			// With no server the task cannot be queued, so the bounce just begun is released at
			// once.
			if (server == null) {
				AuthGate.endBounce(player.getUUID(), gameListener);
				return;
			}
			server.execute(() -> serverlogin$bounce(player, gameListener));
		}
	}

	/** Teleports a still-locked player back to their anchor on the server thread. */
	private static void serverlogin$bounce(ServerPlayer player, ServerGamePacketListenerImpl listener) {
		try {
			// Rechecked because the player may have authenticated or disconnected before the task
			// runs.
			if (!AuthGate.isLocked(player.getUUID(), listener) || !listener.getConnection().isConnected()) {
				return;
			}
			AuthGate.Anchor anchor = AuthGate.anchor(player.getUUID(), listener);
			if (anchor != null) {
				listener.teleport(anchor.x(), anchor.y(), anchor.z(), anchor.yRot(), anchor.xRot());
			}
		} finally {
			// Ends the bounce on every path, including the early return and a throwing teleport.
			AuthGate.endBounce(player.getUUID(), listener);
		}
	}
}
