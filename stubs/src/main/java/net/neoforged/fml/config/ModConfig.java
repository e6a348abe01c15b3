// Stand-in for FML's ModConfig: a registered spec and the file it is read from.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public ModConfigSpec getSpec() {
        return this.spec;
    }

    public String getFileName() {
        return this.container.getModId() + "-" + this.type.name().toLowerCase(Locale.ROOT) + ".toml";
    }
}
