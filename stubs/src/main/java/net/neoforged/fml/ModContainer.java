// Stand-in for FML's ModContainer: a loaded mod and the configs it registers.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return this.modId;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        this.configs.add(new ModConfig(type, spec, this));
    }

    public List<ModConfig> getConfigs() {
        return this.configs;
    }
}
