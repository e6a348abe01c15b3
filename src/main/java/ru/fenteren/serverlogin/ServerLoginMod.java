/*
 * Mod entry point, which NeoForge constructs with the mod event bus and container. It registers
 * the COMMON config spec and sends both config load and reload events to
 * LoginConfig.onConfigChanged. It then registers the command and event handlers on the game bus,
 * and both share one LoginManager and one AdminChatManager. A self-test handler is added only when
 * the serverlogin.selfTest system property is true.
 */
package ru.fenteren.serverlogin;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;

import ru.fenteren.serverlogin.auth.LoginManager;
import ru.fenteren.serverlogin.chat.AdminChatManager;
import ru.fenteren.serverlogin.command.LoginCommands;
import ru.fenteren.serverlogin.event.LoginEvents;
import ru.fenteren.serverlogin.gate.GateSelfTests;

@Mod("serverlogin")
public final class ServerLoginMod {
    public static final String MOD_ID = "serverlogin";
    /**
     * Single shared instances passed to both handler objects, so commands and events work on the
     * same login and chat state.
     */
    public static final LoginManager LOGIN_MANAGER = new LoginManager();
    public static final AdminChatManager ADMIN_CHAT_MANAGER = new AdminChatManager();

    public ServerLoginMod(final IEventBus modBus, final ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, LoginConfig.SPEC);
        modBus.addListener((final ModConfigEvent.Loading event) -> LoginConfig.onConfigChanged(event));
        modBus.addListener((final ModConfigEvent.Reloading event) -> LoginConfig.onConfigChanged(event));
        NeoForge.EVENT_BUS.register(new LoginCommands(LOGIN_MANAGER, ADMIN_CHAT_MANAGER));
        NeoForge.EVENT_BUS.register(new LoginEvents(LOGIN_MANAGER, ADMIN_CHAT_MANAGER));
        // Boolean.getBoolean reads a JVM system property and is true only for "true" in any case,
        // e.g. -Dserverlogin.selfTest=true.
        if (Boolean.getBoolean("serverlogin.selfTest")) {
            NeoForge.EVENT_BUS.register(new GateSelfTests());
        }
    }
}
