/*
 * Runs at the start of disconnect(DisconnectionDetails) on the shared listener base class, so
 * every server-side disconnect is reported to LoginDiagnostics with its reason before the
 * disconnect goes ahead.
 */
package ru.fenteren.serverlogin.mixin;

import net.minecraft.network.DisconnectionDetails;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.fenteren.serverlogin.diag.LoginDiagnostics;

/** Reports every disconnect the server starts for a player, whoever asks for it. */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ServerKickMixin {

	@Inject(method = "disconnect(Lnet/minecraft/network/DisconnectionDetails;)V", at = @At("HEAD"))
	private void serverlogin$traceKick(DisconnectionDetails details, CallbackInfo callback) {
		// The hooked method sits on a base class shared by other listener kinds; only the game
		// listener carries a player, so other listeners are not reported.
		if ((Object) this instanceof ServerGamePacketListenerImpl gameListener) {
			LoginDiagnostics.disconnectRequested(gameListener.player, details.reason());
		}
	}
}
