/*
 * On server start, feeds PacketPolicy's command and channel rules inputs with known answers, adds
 * a check that each configured command and channel passes, and logs every failed check and a pass
 * count through LoginDiagnostics. It changes no state, and its only result is log output.
 */
package ru.fenteren.serverlogin.gate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import ru.fenteren.serverlogin.LoginConfig;
import ru.fenteren.serverlogin.diag.LoginDiagnostics;

/**
 * Smoke tests of the gate's own rules against known answers, run at server start.
 * Registered only with {@code -Dserverlogin.selfTest=true}.
 */
public final class GateSelfTests {

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Check name -> whether the rule gave the known answer.
        Map<String, Boolean> checks = new LinkedHashMap<>();
        Set<String> commands = Set.of("login", "l");
        // These expect the match to ignore case and a leading slash, to use only the first word,
        // and to reject a longer word that merely starts with an allowed one.
        checks.put("allowed root", PacketPolicy.isAllowedCommand("login", commands));
        checks.put("allowed root with slash and arguments", PacketPolicy.isAllowedCommand("/L secret secret", commands));
        checks.put("other root denied", !PacketPolicy.isAllowedCommand("op Steve", commands));
        checks.put("root with an allowed prefix denied", !PacketPolicy.isAllowedCommand("loginx", commands));
        checks.put("blank command denied", !PacketPolicy.isAllowedCommand(" ", commands));
        Set<String> channels = Set.of("voicechat:secret", "fml");
        // An entry with a colon allows only that exact channel; an entry without one allows its
        // whole namespace in any case, and a path equal to such an entry does not count.
        checks.put("exact channel", PacketPolicy.isAllowedChannel("voicechat", "secret", channels));
        checks.put("other channel of an exact entry denied", !PacketPolicy.isAllowedChannel("voicechat", "state", channels));
        checks.put("namespace entry", PacketPolicy.isAllowedChannel("FML", "handshake", channels));
        checks.put("other namespace denied", !PacketPolicy.isAllowedChannel("create", "fml", channels));
        for (String command : LoginConfig.allowedCommands()) {
            // Uses the overload that reads the configured list, with a slash and an argument added
            // as a player would type them.
            checks.put("configured command " + command, PacketPolicy.isAllowedCommand("/" + command + " x"));
        }
        Set<String> configuredChannels = LoginConfig.allowedPayloadChannels();
        for (String channel : configuredChannels) {
            // The entry is split at its first colon, so voicechat:secret is tested as namespace
            // voicechat and path secret, while an entry without a colon is tested as a namespace
            // with the path any.
            int colon = channel.indexOf(':');
            checks.put("configured channel " + channel, colon < 0
                    ? PacketPolicy.isAllowedChannel(channel, "any", configuredChannels)
                    : PacketPolicy.isAllowedChannel(channel.substring(0, colon), channel.substring(colon + 1), configuredChannels));
        }

        int failed = 0;
        for (Map.Entry<String, Boolean> check : checks.entrySet()) {
            if (!check.getValue()) {
                failed++;
                LoginDiagnostics.warn("self-test FAILED: {}", check.getKey());
            }
        }
        // The summary is logged even when nothing failed, for example 12 of 12, and both lines use
        // warn so they show at the default log level.
        LoginDiagnostics.warn("self-test: {} of {} gate checks passed", checks.size() - failed, checks.size());
    }
}
