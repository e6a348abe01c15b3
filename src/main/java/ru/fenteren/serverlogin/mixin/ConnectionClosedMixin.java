/*
 * Runs at the start of the game listener's onDisconnect, so LoginDiagnostics.connectionClosed
 * receives the player and the reason before the rest of that method runs, whether the client left
 * or the server closed the connection.
 */
package ru.fenteren.serverlogin.mixin;

import net.minecraft.network.DisconnectionDetails;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.fenteren.serverlogin.diag.LoginDiagnostics;

/** Reports a player's closed connection, from either side, before the player is removed. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ConnectionClosedMixin {

	/**
	 * Binds to the listener's own player field, which is read when the hook fires.
	 */
	@Shadow
	public ServerPlayer player;

	@Inject(method = "onDisconnect", at = @At("HEAD"))
	private void serverlogin$traceClose(DisconnectionDetails details, CallbackInfo callback) {
		LoginDiagnostics.connectionClosed(this.player, details.reason());
	}
}
