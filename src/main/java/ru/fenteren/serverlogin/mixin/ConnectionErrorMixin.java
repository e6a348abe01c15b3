/*
 * Injects at the head of Connection.exceptionCaught and passes each exception, with the channel's
 * remote address as text, to the login diagnostics; the callback never cancels, so the
 * connection's own error handling still runs afterwards.
 */
package ru.fenteren.serverlogin.mixin;

import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.fenteren.serverlogin.diag.LoginDiagnostics;

/**
 * Reports connection-layer exceptions, together with the remote address, to the login
 * diagnostics before {@link Connection#exceptionCaught} handles them.
 */
@Mixin(Connection.class)
public abstract class ConnectionErrorMixin {

	@Inject(method = "exceptionCaught", at = @At("HEAD"))
	private void serverlogin$traceException(ChannelHandlerContext context, Throwable throwable, CallbackInfo callback) {
		// A null context or channel gives a placeholder label instead of throwing inside the error
		// path.
		String channel = context != null && context.channel() != null
				? String.valueOf(context.channel().remoteAddress())
				: "<unknown channel>";
		LoginDiagnostics.networkException(channel, throwable);
	}
}
