/*
 * Decides which serverbound packets a locked player may send. The caller applies the result.
 * isAllowed lets a fixed set of protocol packets through by type. Chat commands pass only when
 * their root word is in the configured command set, and custom payloads only when their channel
 * matches a configured "namespace:path" entry or a bare namespace. Movement packets are not
 * allowed but are flagged by needsPositionBounce for separate handling. Each distinct channel
 * decision can be logged once, up to a cap, until resetReportedChannels is called.
 */
package ru.fenteren.serverlogin.gate;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundClientInformationPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ServerboundPongPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.network.protocol.game.ServerboundChunkBatchReceivedPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.resources.Identifier;

import ru.fenteren.serverlogin.LoginConfig;
import ru.fenteren.serverlogin.diag.LoginDiagnostics;

/**
 * Whitelist of serverbound packets an unauthenticated player may send.
 *
 * <p>Keep-alives, the player-loaded and chunk-batch acknowledgements, teleport
 * confirmations, client information and resource pack responses are let
 * through. Commands and custom payloads pass only if they are on the configured
 * lists; everything else is rejected.</p>
 */
public final class PacketPolicy {
    /**
     * Caps how many distinct channel decisions are logged; reporting stops at this size until a
     * reset.
     */
    private static final int MAX_REPORTED_CHANNELS = 256;
    /**
     * Keys carry a "+" or "-" prefix, so one channel can be reported once as allowed and once as
     * denied.
     */
    private static final Set<String> SEEN_CHANNELS = ConcurrentHashMap.newKeySet();

    private PacketPolicy() {}

    public static boolean isAllowed(Packet<?> packet) {
        return packet instanceof ServerboundPlayerLoadedPacket
                || packet instanceof ServerboundChunkBatchReceivedPacket
                || packet instanceof ServerboundKeepAlivePacket
                || packet instanceof ServerboundPongPacket
                || packet instanceof ServerboundAcceptTeleportationPacket
                || packet instanceof ServerboundClientInformationPacket
                || packet instanceof ServerboundResourcePackPacket
                || (packet instanceof ServerboundChatCommandSignedPacket signed
                && isAllowedCommand(signed.command()))
                || (packet instanceof ServerboundChatCommandPacket unsigned
                && isAllowedCommand(unsigned.command()))
                // Custom payloads pass only on configured channels.
                || (packet instanceof ServerboundCustomPayloadPacket payload
                && isAllowedChannel(payload.payload().type().id()));
    }

    /**
     * Movement packets fail isAllowed; this flags them so the caller can handle the player's
     * position instead of simply dropping them.
     */
    public static boolean needsPositionBounce(Packet<?> packet) {
        return packet instanceof ServerboundMovePlayerPacket;
    }

    static boolean isAllowedCommand(String rawCommand) {
        return isAllowedCommand(rawCommand, LoginConfig.allowedCommands());
    }

    /**
     * Only the root word counts, and arguments never matter. For example, " /Login secret" is
     * stripped to "Login secret", giving the root "Login", and "login" is looked up. Because only
     * the root is lowercased, set entries with uppercase letters never match.
     */
    static boolean isAllowedCommand(String rawCommand, Set<String> allowedCommands) {
        if (rawCommand == null || rawCommand.isBlank()) {
            return false;
        }
        String command = rawCommand.strip();
        // Removes at most one leading slash.
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        // Splits at any whitespace, not only spaces, so a tab also ends the root word.
        int separator = indexOfFirstSpace(command);
        String root = separator < 0 ? command : command.substring(0, separator);
        return allowedCommands.contains(root.toLowerCase(Locale.ROOT));
    }

    private static boolean isAllowedChannel(Identifier channel) {
        if (channel == null) {
            return false;
        }
        boolean allowed = isAllowedChannel(channel.getNamespace(), channel.getPath(),
                LoginConfig.allowedPayloadChannels());
        reportChannel(channel, allowed);
        return allowed;
    }

    /**
     * Tries the exact "namespace:path" entry first, then the bare namespace, which allows every
     * path in it. For example, "foo:bar" passes with the set {"foo"}. A blank namespace is always
     * refused.
     */
    static boolean isAllowedChannel(String namespace, String path, Set<String> allowedChannels) {
        if (namespace == null || namespace.isBlank()) {
            return false;
        }
        String lowerNamespace = namespace.toLowerCase(Locale.ROOT);
        if (path != null && !path.isBlank() && allowedChannels.contains(lowerNamespace + ":" + path.toLowerCase(Locale.ROOT))) {
            return true;
        }
        return allowedChannels.contains(lowerNamespace);
    }

    private static void reportChannel(Identifier channel, boolean allowed) {
        // Returns early when logging is off or the cap is reached, so nothing more is recorded.
        if (!LoginConfig.logBlockedPayloads() || SEEN_CHANNELS.size() >= MAX_REPORTED_CHANNELS) {
            return;
        }
        String key = (allowed ? "+" : "-") + channel;
        // add returns false for a key already seen, so each channel and decision pair is logged
        // once.
        if (SEEN_CHANNELS.add(key)) {
            LoginDiagnostics.warn("pre-auth plugin channel {} {}", allowed ? "ALLOWED" : "DENIED", channel);
        }
    }

    /** Clears the set of channels that have already been reported. */
    public static void resetReportedChannels() {
        SEEN_CHANNELS.clear();
    }

    /**
     * Returns -1 when the value has no whitespace.
     */
    private static int indexOfFirstSpace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
