package ru.fenteren.serverlogin.integration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.server.level.ServerPlayer;

import ru.fenteren.serverlogin.diag.LoginDiagnostics;
import ru.fenteren.serverlogin.gate.AuthGate;

/**
 * Publishes each player's authentication state to LuckPerms as a context.
 *
 * <p>LuckPerms is not linked at compile time; everything goes through reflection and
 * {@link Proxy}. When the mod is absent every call here is a no-op.
 */
public final class LuckPermsBridge {

	/** Context key; its value is {@code "true"} once the player is no longer locked. */
	public static final String CONTEXT_KEY = "serverlogin:authenticated";

	/**
	 * A non-null contextManager means registration succeeded. signalUpdate reads it without the
	 * lock.
	 */
	private static volatile Object contextManager;
	private static volatile Object calculator;

	private LuckPermsBridge() {}

	/** Registers the context calculator. Safe to call when LuckPerms is absent. */
	public static synchronized void register() {
		// Registering twice is a no-op. A failed attempt leaves the field null, so a later call
		// retries.
		if (contextManager != null) {
			return;
		}
		try {
			Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider", true, LuckPermsBridge.class.getClassLoader());
			// Any failure here, including the provider not being ready yet, lands in the Throwable
			// handler below.
			Object luckPerms = providerClass.getMethod("get").invoke(null);
			Object manager = luckPerms.getClass().getMethod("getContextManager").invoke(luckPerms);

			Class<?> calculatorClass = Class.forName("net.luckperms.api.context.ContextCalculator", true, LuckPermsBridge.class.getClassLoader());
			Object implementation = Proxy.newProxyInstance(
					LuckPermsBridge.class.getClassLoader(),
					new Class<?>[]{calculatorClass},
					new CalculatorHandler()
			);

			findMethod(manager.getClass(), "registerCalculator", calculatorClass).invoke(manager, implementation);

			// Set only after registerCalculator returned, so shutdown never unregisters something
			// that was not registered.
			contextManager = manager;
			calculator = implementation;
			LoginDiagnostics.note("registered LuckPerms context '{}'", CONTEXT_KEY);
		} catch (ClassNotFoundException expectedWhenAbsent) {
			LoginDiagnostics.note("LuckPerms not installed; permission-gated mods will not see authentication state");
		} catch (Throwable failure) {
			// Never let an optional integration take the gate down with it.
			LoginDiagnostics.error("could not register the LuckPerms context; permission-gated mods stay ungated", failure);
		}
	}

	/** Tells LuckPerms the player's context has changed and should be recalculated. */
	public static void signalUpdate(ServerPlayer player) {
		Object manager = contextManager;
		if (manager == null || player == null) {
			return;
		}
		try {
			// Object matches the erased generic parameter. If that lookup fails, findMethod falls
			// back to matching by name.
			findMethod(manager.getClass(), "signalContextUpdate", Object.class).invoke(manager, player);
		} catch (Throwable failure) {
			LoginDiagnostics.error("could not refresh the LuckPerms context for " + player.getGameProfile().name(), failure);
		}
	}

	/** Unregisters the calculator. */
	public static synchronized void shutdown() {
		Object manager = contextManager;
		Object registered = calculator;
		// Fields are cleared before unregistering, so even a failed unregistration leaves the
		// bridge reset for another register().
		contextManager = null;
		calculator = null;
		if (manager == null || registered == null) {
			return;
		}
		try {
			Class<?> calculatorClass = Class.forName("net.luckperms.api.context.ContextCalculator", true, LuckPermsBridge.class.getClassLoader());
			findMethod(manager.getClass(), "unregisterCalculator", calculatorClass).invoke(manager, registered);
		} catch (Throwable ignored) {
			// A failed unregistration is ignored.
		}
	}

	/** Looks up {@code name(parameterType)} on {@code owner} and marks it accessible. */
	private static Method findMethod(Class<?> owner, String name, Class<?> parameterType) throws NoSuchMethodException {
		try {
			Method method = owner.getMethod(name, parameterType);
			// The implementing class may be non-public. Without setAccessible, invoking even a
			// public method through it can fail.
			method.setAccessible(true);
			return method;
		} catch (NoSuchMethodException notExact) {
			// Fall back to the first public method with that name and a single parameter.
			for (Method candidate : owner.getMethods()) {
				// getMethods order is unspecified, so with overloads of equal arity any one may be
				// chosen.
				if (candidate.getName().equals(name) && candidate.getParameterCount() == 1) {
					candidate.setAccessible(true);
					return candidate;
				}
			}
			throw notExact;
		}
	}

	/**
	 * Implements {@code ContextCalculator} without linking to it. Only {@code calculate} is of
	 * interest; the rest are answered locally.
	 */
	private static final class CalculatorHandler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			switch (method.getName()) {
				case "calculate" -> {
					// Signature: void calculate(T target, ContextConsumer consumer)
					if (args != null && args.length == 2 && args[0] instanceof ServerPlayer player && args[1] != null) {
						String value = AuthGate.isLocked(player) ? "false" : "true";
						// Looked up on the declared parameter type, not the argument's runtime
						// class, which may not be accessible.
						Method accept = method.getParameterTypes()[1].getMethod("accept", String.class, String.class);
						accept.invoke(args[1], CONTEXT_KEY, value);
					}
					return null;
				}
				case "toString" -> {
					return "ServerLoginContextCalculator";
				}
				case "hashCode" -> {
					// Identity-based hashCode and equals let the manager find this same proxy
					// again on unregistration.
					return System.identityHashCode(proxy);
				}
				case "equals" -> {
					return args != null && args.length == 1 && proxy == args[0];
				}
				default -> {
					// Default interface methods keep their implementation; anything else answers null.
					if (method.isDefault()) {
						return InvocationHandler.invokeDefault(proxy, method, args);
					}
					return null;
				}
			}
		}
	}
}
