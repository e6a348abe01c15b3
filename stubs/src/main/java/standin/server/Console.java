// The stand-in server's console: reads lines from standard input on its own thread and hands
// each to the server thread. "NAME ..." lines act as that player's client, through its connection;
// the others are host-side (README lists them). Replies to the console print as "[server] text".
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

final class Console {
    private final MinecraftServer server;
    private final LuckPermsStandIn luckPerms;
    private final Runnable reload;

    Console(MinecraftServer server, LuckPermsStandIn luckPerms, Runnable reload) {
        this.server = server;
        this.luckPerms = luckPerms;
        this.reload = reload;
    }

    void start() {
        Thread thread = new Thread(this::read, "Console");
        thread.setDaemon(true);
        thread.start();
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("wait ")) {
                    Thread.sleep((long) (Double.parseDouble(line.substring(5).strip()) * 1000.0D));
                } else if (!line.isBlank()) {
                    String command = line.stripLeading();
                    this.server.execute(() -> this.handle(command));
                }
            }
        } catch (IOException | InterruptedException | NumberFormatException failure) {
            System.out.println("[server] Console closed: " + failure);
        }
        // End of input, or a wait time that does not parse, halts the server here; the vanilla
        // dedicated server's console thread just stops reading and leaves the server running.
        this.server.execute(this.server::halt);
    }

    private void handle(String line) {
        String[] words = line.split("\\s+");
        if (line.startsWith("/")) {
            this.server.getCommands().performPrefixedCommand(this.server.createCommandSourceStack(), line);
            return;
        }
        switch (words[0]) {
            case "stop" -> this.server.halt();
            case "reload" -> this.reload.run();
            case "join" -> this.join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "suggest" -> this.suggest(line.substring("suggest ".length()));
            case "leave", "op", "give", "tp", "look", "lp" -> {
                ServerPlayer player = this.player(words[1]);
                if (player != null) {
                    this.hostAction(player, words);
                }
            }
            default -> {
                ServerPlayer player = this.player(words[0]);
                if (player != null && words.length > 1) {
                    this.clientAction(player, line.substring(words[0].length() + 1), words);
                }
            }
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = this.server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            System.out.println("[server] No player " + name);
        }
        return player;
    }

    private void join(String name, String address) {
        ServerPlayer online = this.server.getPlayerList().getPlayerByName(name);
        if (online != null) {
            online.connection.disconnect(Component.literal("You logged in from another location"));
        }
        try {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            ServerPlayer player = new ServerPlayer(this.server.overworld(), new GameProfile(id, name));
            this.server.getPlayerList().placeNewPlayer(
                    new Connection(name, new InetSocketAddress(InetAddress.getByName(address), 50000)), player);
        } catch (IOException failure) {
            System.out.println("[server] Bad address " + address);
        }
    }

    /** What a client's tab completion would list for a console command. */
    private void suggest(String command) {
        CommandDispatcher<CommandSourceStack> dispatcher = this.server.getCommands().getDispatcher();
        String text = command.startsWith("/") ? command.substring(1) : command;
        System.out.println("[server] suggestions: " + String.join(" ", dispatcher.getCompletionSuggestions(
                dispatcher.parse(text, this.server.createCommandSourceStack())).getList()));
    }

    private void hostAction(ServerPlayer player, String[] words) {
        switch (words[0]) {
            case "leave" -> player.connection.getConnection().disconnect(new DisconnectionDetails(Component.literal("Disconnected")));
            case "op" -> player.setPermissionLevel(words.length > 2 ? Integer.parseInt(words[2]) : 4);
            case "give" -> {
                ItemStack stack = new ItemStack(words[3], words.length > 4 ? Integer.parseInt(words[4]) : 1);
                if (words[2].equals("carried")) {
                    player.containerMenu.setCarried(stack);
                } else if (words[2].startsWith("craft")) {
                    player.inventoryMenu.getSlot(Integer.parseInt(words[2].substring(5))).set(stack);
                } else {
                    player.getInventory().setItem(Integer.parseInt(words[2]), stack);
                }
            }
            case "tp" -> player.teleportTo(words.length > 5 ? this.server.getLevel(ResourceKey.create(words[5])) : player.level(),
                    Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                    Set.of(), player.getYRot(), player.getXRot(), true);
            case "look" -> System.out.println("[server] " + describe(player));
            case "lp" -> System.out.println("[server] lp " + words[1] + ": " + this.luckPerms.contexts(player));
            default -> {
            }
        }
    }

    private void clientAction(ServerPlayer player, String rest, String[] words) {
        Connection connection = player.connection.getConnection();
        if (rest.startsWith("/")) {
            connection.receive(new ServerboundChatCommandPacket(rest.substring(1)));
        } else if (words[1].equals("move") && words.length == 5) {
            connection.receive(new ServerboundMovePlayerPacket(Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4])));
        } else if (words[1].equals("payload") && words.length == 3) {
            Identifier channel = Identifier.parse(words[2]);
            connection.receive(new ServerboundCustomPayloadPacket(() -> new CustomPacketPayload.Type<>(channel)));
        } else if (words[1].equals("error")) {
            connection.fireException(new IOException(rest.substring("error".length()).strip()));
        } else if (words[1].equals("do") && words.length > 2) {
            this.act(player, words);
        } else {
            connection.receive(new ServerboundChatPacket(rest));
        }
    }

    /** A host-side action: posts its event, then prints whether a listener cancelled it. */
    private void act(ServerPlayer player, String[] words) {
        ServerPlayer other = words.length > 3 ? this.player(words[3]) : player;
        Event event = switch (words[2]) {
            case "use-item" -> new PlayerInteractEvent.RightClickItem(player);
            case "use-block" -> new PlayerInteractEvent.RightClickBlock(player);
            case "use-entity" -> new PlayerInteractEvent.EntityInteractSpecific(player);
            case "interact-entity" -> new PlayerInteractEvent.EntityInteract(player);
            case "hit-block" -> new PlayerInteractEvent.LeftClickBlock(player);
            case "break" -> new BreakBlockEvent(player);
            case "place" -> new BlockEvent.EntityPlaceEvent(player);
            case "pickup" -> new ItemEntityPickupEvent.Pre(player);
            case "toss" -> new ItemTossEvent(player);
            case "attack" -> new LivingIncomingDamageEvent(other, new DamageSource(player));
            case "mount" -> new EntityMountEvent(player, true);
            default -> null;
        };
        if (event == null || other == null) {
            System.out.println("[server] Unknown action " + words[2]);
            return;
        }
        NeoForge.EVENT_BUS.post(event);
        boolean cancelled = event instanceof ICancellableEvent cancellable ? cancellable.isCanceled()
                : ((ItemEntityPickupEvent.Pre) event).canPickup() == TriState.FALSE;
        if (!cancelled && event instanceof EntityMountEvent) {
            player.startRiding();
        }
        System.out.println("[server] " + words[2] + (cancelled ? " cancelled" : " done"));
    }

    private static String describe(ServerPlayer player) {
        StringBuilder text = new StringBuilder(player.getGameProfile().name() + " at " + player.position()
                + " in " + player.level().dimension().identifier()
                + " walk=" + player.getAbilities().getWalkingSpeed() + " fly=" + player.getAbilities().getFlyingSpeed());
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) {
                text.append(" ").append(slot).append("=").append(inventory.getItem(slot));
            }
        }
        for (int slot = 0; slot < 5; slot++) {
            if (player.inventoryMenu.getSlot(slot).hasItem()) {
                text.append(" craft").append(slot).append("=").append(player.inventoryMenu.getSlot(slot).getItem());
            }
        }
        if (!player.containerMenu.getCarried().isEmpty()) {
            text.append(" carried=").append(player.containerMenu.getCarried());
        }
        return text.append(player.isPassenger() ? " riding" : "").toString();
    }
}
