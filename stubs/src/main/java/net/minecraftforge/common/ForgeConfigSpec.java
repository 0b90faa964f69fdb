// Stand-in for Forge 47: a config spec over night-config. A value reads the loaded file; a missing
// or invalid one falls back to its default.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(v -> v.spec = this);
    }

    public void acceptConfig(CommentedConfig config) {
        this.config = config;
        afterReload();
    }

    /** Writes each value that the config lacks with its default and comment. */
    public void correct(CommentedConfig config) {
        // Only fills in missing entries; Forge's correct also resets invalid values to their
        // defaults and removes unknown keys.
        for (ConfigValue<?> v : values) {
            if (!config.contains(v.path)) {
                config.set(v.path, v.fileDefault);
                config.setComment(v.path, v.comment);
            }
        }
    }

    /** Forgets the cached values, so that they are read again from the config. */
    public void afterReload() {
        values.forEach(v -> v.cached = null);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(path, defaultValue, defaultValue, o -> defaultValue.getClass().isInstance(o), o -> (T) o);
        }

        public ConfigValue<Integer> defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, defaultValue, defaultValue,
                    o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max && n.doubleValue() % 1 == 0,
                    o -> ((Number) o).intValue());
        }

        public <E extends Enum<E>> ConfigValue<E> defineEnum(String path, E defaultValue) {
            Class<E> type = defaultValue.getDeclaringClass();
            // Only the exact constant name passes here; Forge's defineEnum also accepts the name
            // in any letter case.
            return add(path, defaultValue, defaultValue.name(), o -> {
                try {
                    Enum.valueOf(type, String.valueOf(o));
                    return true;
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }, o -> Enum.valueOf(type, String.valueOf(o)));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                              Predicate<Object> elementValidator) {
            return add(path, defaultValue, defaultValue,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator),
                    o -> List.copyOf((List<? extends T>) o));
        }

        private <T> ConfigValue<T> add(String path, T defaultValue, Object fileDefault,
                                       Predicate<Object> valid, Function<Object, T> convert) {
            ConfigValue<T> v = new ConfigValue<>(path, comment, defaultValue, fileDefault, valid, convert);
            comment = null;
            values.add(v);
            return v;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final String comment;
        private final T defaultValue;
        private final Object fileDefault;
        private final Predicate<Object> valid;
        private final Function<Object, T> convert;
        private ForgeConfigSpec spec;
        private volatile T cached;

        ConfigValue(String path, String comment, T defaultValue, Object fileDefault,
                    Predicate<Object> valid, Function<Object, T> convert) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.fileDefault = fileDefault;
            this.valid = valid;
            this.convert = convert;
        }

        @Override
        public T get() {
            T v = cached;
            if (v == null) {
                CommentedConfig c = spec.config;
                Object raw = c == null ? null : c.get(path);
                v = raw != null && valid.test(raw) ? convert.apply(raw) : defaultValue;
                cached = v;
            }
            return v;
        }
    }
}
