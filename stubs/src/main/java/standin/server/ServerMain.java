// The stand-in dedicated server's start, as FML and Minecraft run it: constructs each @Mod class in
// the jars the launcher found in mods/ with the mod bus and its ModContainer, reads
// config/<modid>-common.toml into the registered specs, opens world/, posts the server events and
// ticks until `stop` or end of input.
package standin.server;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class ServerMain {
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    private ServerMain() {
    }

    public static void main(String[] args) throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        List<ModConfig> configs = new ArrayList<>();
        for (ModContainer container : loadMods(modBus)) {
            configs.addAll(container.getConfigs());
        }
        for (ModConfig config : configs) {
            readConfig(config);
            modBus.post(new ModConfigEvent.Loading(config));
        }
        MinecraftServer server = new MinecraftServer(Path.of("world"));
        LuckPermsStandIn luckPerms = LuckPermsStandIn.install();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        // Commands are registered here after ServerStartingEvent; in NeoForge,
        // RegisterCommandsEvent fires when the server builds its command set, which comes before
        // ServerStartingEvent.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        // Configs are reread only through the console's reload verb; FML also watches the config
        // files and reloads one when it changes on disk.
        new Console(server, luckPerms, () -> {
            for (ModConfig config : configs) {
                try {
                    readConfig(config);
                } catch (IOException failure) {
                    throw new IllegalStateException("Could not read " + config.getFileName(), failure);
                }
                modBus.post(new ModConfigEvent.Reloading(config));
            }
        }).start();
        System.out.println("[server] Done");
        server.runServer();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        System.out.println("[server] Stopped");
        System.exit(0);
    }

    private static List<ModContainer> loadMods(IEventBus modBus) throws Exception {
        List<ModContainer> mods = new ArrayList<>();
        // The launcher gave this class loader the jars it found in mods/.
        for (URL jar : ((URLClassLoader) ServerMain.class.getClassLoader()).getURLs()) {
            try (JarFile file = new JarFile(Path.of(jar.toURI()).toFile())) {
                for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.getName().endsWith(".class")) {
                        continue;
                    }
                    ClassNode node = new ClassNode();
                    new ClassReader(file.getInputStream(entry)).accept(node, ClassReader.SKIP_CODE);
                    for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                        if (annotation.desc.equals(MOD_ANNOTATION)) {
                            ModContainer container = new ModContainer((String) annotation.values.get(1));
                            // Only a public constructor taking exactly (IEventBus, ModContainer)
                            // is accepted, while FML also takes other combinations of those and
                            // Dist, including none.
                            Class.forName(node.name.replace('/', '.'), true, ServerMain.class.getClassLoader())
                                    .getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
                            mods.add(container);
                        }
                    }
                }
            }
        }
        return mods;
    }

    /** Reads the config file into its spec; a missing file leaves every value at its default. */
    private static void readConfig(ModConfig config) throws IOException {
        Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
        UnmodifiableConfig values = CommentedConfig.inMemory();
        // A missing file is not written out with its defaults, as FML does.
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                values = new TomlParser().parse(reader);
            }
        }
        config.getSpec().load(values);
    }
}
