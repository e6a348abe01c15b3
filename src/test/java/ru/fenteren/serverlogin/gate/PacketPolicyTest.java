/*
 * Checks PacketPolicy's allow rules. A command counts only when its first word is in the allowed
 * set. A custom-payload channel matches either a listed "namespace:path" exactly or a listed bare
 * namespace. isAllowed refuses packets by default and lets through keep-alives, the login command
 * and the minecraft:brand channel.
 */
package ru.fenteren.serverlogin.gate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class PacketPolicyTest {
    /**
     * The command roots these tests pass in as allowed.
     */
    private static final Set<String> COMMANDS = Set.of("login", "l");

    @Test
    void onlyTheRootOfAnAllowedCommandCounts() {
        assertTrue(PacketPolicy.isAllowedCommand("login", COMMANDS));
        // Leading spaces, a slash and tab-separated arguments are all accepted; only the first
        // word, "L", is compared, ignoring case, with "l".
        assertTrue(PacketPolicy.isAllowedCommand(" /L secret\tsecret", COMMANDS));
        // The root must equal an allowed word in full; "loginx" only starts with "login", so it is
        // refused.
        assertFalse(PacketPolicy.isAllowedCommand("loginx secret", COMMANDS));
        // An allowed word later in the line does not count; only the root is checked.
        assertFalse(PacketPolicy.isAllowedCommand("op login", COMMANDS));
        assertFalse(PacketPolicy.isAllowedCommand("  ", COMMANDS));
        assertFalse(PacketPolicy.isAllowedCommand(null, COMMANDS));
    }

    @Test
    void channelsMatchExactlyOrByNamespace() {
        Set<String> channels = Set.of("voicechat:secret", "fml");
        // Namespace and path both compare ignoring case against the entry "voicechat:secret".
        assertTrue(PacketPolicy.isAllowedChannel("VoiceChat", "Secret", channels));
        assertFalse(PacketPolicy.isAllowedChannel("voicechat", "state", channels));
        // A bare entry such as "fml" allows every path in that namespace, but the next case shows
        // a path named "fml" under another namespace does not.
        assertTrue(PacketPolicy.isAllowedChannel("fml", "handshake", channels));
        assertFalse(PacketPolicy.isAllowedChannel("create", "fml", channels));
        // An empty namespace matches no entry, even when the path does.
        assertFalse(PacketPolicy.isAllowedChannel("", "secret", channels));
    }

    @Test
    void deniesByDefaultAndAllowsTheListedPackets() {
        assertTrue(PacketPolicy.isAllowed(new ServerboundKeepAlivePacket()));
        // Without an explicit set, isAllowed uses its own list of commands, which lets "login"
        // through and refuses "gamemode".
        assertTrue(PacketPolicy.isAllowed(new ServerboundChatCommandPacket("login secret")));
        assertFalse(PacketPolicy.isAllowed(new ServerboundChatCommandPacket("gamemode creative")));
        // Plain chat is refused as well.
        assertFalse(PacketPolicy.isAllowed(new ServerboundChatPacket("hello")));
        assertTrue(PacketPolicy.isAllowed(payload("minecraft:brand")));
        assertFalse(PacketPolicy.isAllowed(payload("create:sync")));
    }

    private static ServerboundCustomPayloadPacket payload(String channel) {
        // The payload only reports its type, built from the parsed channel id, which is all the
        // policy reads here.
        return new ServerboundCustomPayloadPacket(() -> new CustomPacketPayload.Type<>(Identifier.parse(channel)));
    }
}
