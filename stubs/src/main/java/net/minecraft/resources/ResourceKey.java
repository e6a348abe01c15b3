// Stand-in for Minecraft's ResourceKey: the key of a registry entry, such as a dimension.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
    public static <T> ResourceKey<T> create(String id) {
        return new ResourceKey<>(Identifier.parse(id));
    }
}
