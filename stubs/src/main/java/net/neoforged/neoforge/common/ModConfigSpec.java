// Stand-in for NeoForge's ModConfigSpec: values defined by section and key, read from a TOML file.
// A missing value takes its default. As in NeoForge, a number out of range is clamped to its nearest
// bound and a list loses its invalid elements (the default when none remain); any other invalid
// value takes the default, each with a warning. Reading a value before the file is loaded throws
// IllegalStateException.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.mojang.logging.LogUtils;

public class ModConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public void load(UnmodifiableConfig config) {
        this.values.forEach(value -> value.load(config.get(value.path)));
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String name) {
            this.section.add(name);
            return this;
        }

        public Builder pop() {
            this.section.remove(this.section.size() - 1);
            return this;
        }

        /** Comments document the file; the stand-in writes none. */
        public Builder comment(String... lines) {
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return this.add(new ConfigValue<>(this.path(name), defaultValue, validator));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return this.add(new BooleanValue(this.path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return this.add(new IntValue(this.path(name), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                                                             Predicate<Object> elementValidator) {
            return this.add(new ConfigValue<>(this.path(name), defaultValue, value -> value instanceof List<?>) {
                @Override
                @SuppressWarnings("unchecked")
                protected List<? extends T> convert(Object raw) {
                    List<T> kept = (List<T>) ((List<?>) raw).stream().filter(elementValidator).toList();
                    return kept.isEmpty() ? null : kept;
                }
            });
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(this.values);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(this.section);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            this.values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        @Override
        public T get() {
            T current = this.value;
            if (current == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            return current;
        }

        /** The valid value as read, corrected where it can be, or null to take the default. */
        @SuppressWarnings("unchecked")
        protected T convert(Object raw) {
            return (T) raw;
        }

        void load(Object raw) {
            T corrected = raw != null && this.validator.test(raw) ? this.convert(raw) : null;
            this.value = corrected == null ? this.defaultValue : corrected;
            if (raw != null && !raw.equals(this.value)) {
                LOGGER.warn("Config value {} = {} is not valid, using {}", String.join(".", this.path), raw, this.value);
            }
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, value -> value instanceof Integer || value instanceof Long);
            this.min = min;
            this.max = max;
        }

        @Override
        protected Integer convert(Object raw) {
            return (int) Math.max(this.min, Math.min(this.max, ((Number) raw).longValue()));
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, value -> value instanceof Boolean);
        }
    }
}
