// Stand-in for Forge 47 (net.minecraftforge.common.ForgeConfigSpec): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A config layout: values with defaults, ranges and comments under dotted paths. Once a config (a TOML file read by
 * night-config) is attached, values read from it; before that, get() throws IllegalStateException.
 */
public class ForgeConfigSpec {

    private final Map<List<String>, ValueSpec> values;          // in definition order
    private final Map<List<String>, String> sectionComments;
    /**
     * Only stored by setConfig in this stub; Forge's setConfig also corrects a config that fails
     * isCorrect and saves it, so here whoever loads the file must call correct() itself.
     */
    private CommentedConfig config;

    private ForgeConfigSpec(Map<List<String>, ValueSpec> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /** Attaches a loaded config (or detaches with null). */
    public void setConfig(CommentedConfig config) { this.config = config; }

    /** Whether every value of the spec is present and valid in the given config. */
    public boolean isCorrect(CommentedConfig cfg) {
        // Only the spec's own paths are checked, so entries the spec does not define still count
        // as correct; Forge's isCorrect returns false when the config holds such entries.
        for (Map.Entry<List<String>, ValueSpec> e : values.entrySet())
            if (!e.getValue().test(cfg.get(e.getKey()))) return false;
        return true;
    }

    /** Puts missing or invalid values back to their defaults (ranges clamp) and sets comments; returns the count fixed. */
    public int correct(CommentedConfig cfg) {
        int fixed = 0;
        for (Map.Entry<List<String>, String> e : sectionComments.entrySet()) {
            if (!(cfg.get(e.getKey()) instanceof CommentedConfig)) cfg.set(e.getKey(), cfg.createSubConfig());
            cfg.setComment(e.getKey(), e.getValue());
        }
        // Entries the config holds beyond the spec are left in place here, whereas Forge's correct
        // removes them.
        for (Map.Entry<List<String>, ValueSpec> e : values.entrySet()) {
            ValueSpec spec = e.getValue();
            Object raw = cfg.get(e.getKey());
            if (!spec.test(raw)) {
                cfg.set(e.getKey(), spec.correct(raw));
                fixed++;
            }
            if (spec.comment != null) cfg.setComment(e.getKey(), spec.comment);
        }
        return fixed;
    }

    /** Writes the attached config back to its file, when it is a file config. */
    public void save() {
        // With no config attached this returns quietly; Forge's save fails its null check instead.
        if (config instanceof FileConfig file) file.save();
    }

    static List<String> split(String path) { return Arrays.asList(path.split("\\.")); }

    /** One value's rules: default, comment, and what counts as valid. */
    public static final class ValueSpec {
        private final Supplier<?> defaultSupplier;
        private final String comment;
        private final Class<?> clazz;
        private final Range<?> range;
        private final Predicate<Object> validator;

        ValueSpec(Supplier<?> def, String comment, Class<?> clazz, Range<?> range, Predicate<Object> validator) {
            this.defaultSupplier = def; this.comment = comment; this.clazz = clazz; this.range = range; this.validator = validator;
        }

        Object getDefault() { return defaultSupplier.get(); }

        public boolean test(Object value) {
            if (value == null) return false;
            if (range != null) return range.test(value);
            if (clazz != null && !clazz.isInstance(value)) return false;
            return validator == null || validator.test(value);
        }

        Object correct(Object value) {
            if (range != null && value != null) return range.correct(value, getDefault());
            return getDefault();
        }
    }

    /** An inclusive numeric range. */
    public static final class Range<V extends Comparable<? super V>> {
        private final Class<V> clazz;
        private final V min;
        private final V max;

        Range(Class<V> clazz, V min, V max) { this.clazz = clazz; this.min = min; this.max = max; }

        V coerce(Object value) {
            if (clazz.isInstance(value)) return clazz.cast(value);
            if (!(value instanceof Number n)) return null;
            Object v;
            if (clazz == Integer.class) {
                if (n.doubleValue() != Math.rint(n.doubleValue()) || n.longValue() != n.intValue()) return null;
                v = n.intValue();
            } else if (clazz == Long.class) {
                if (n.doubleValue() != Math.rint(n.doubleValue())) return null;
                v = n.longValue();
            } else if (clazz == Double.class) v = n.doubleValue();
            else return null;
            return clazz.cast(v);
        }

        boolean test(Object value) {
            if (!clazz.isInstance(value)) return false;
            V v = clazz.cast(value);
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        Object correct(Object value, Object def) {
            V v = coerce(value);
            if (v == null) return def;
            if (v.compareTo(min) < 0) return min;
            if (v.compareTo(max) > 0) return max;
            return v;
        }
    }

    public static class Builder {
        private final Map<List<String>, ValueSpec> values = new LinkedHashMap<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> made = new ArrayList<>();
        private String pendingComment;

        public Builder() {}

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            pendingComment = String.join("\n", comment);
            return this;
        }

        public Builder push(String path) { return push(split(path)); }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() { return pop(1); }

        public Builder pop(int count) {
            if (count > currentPath.size())
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private List<String> full(String name) {
            List<String> p = new ArrayList<>(currentPath);
            p.addAll(split(name));
            return List.copyOf(p);
        }

        private <T, V extends ConfigValue<T>> V add(String name, ValueSpec spec, V value) {
            List<String> path = full(name);
            if (values.containsKey(path)) throw new IllegalArgumentException("Config value " + String.join(".", path) + " defined twice");
            values.put(path, spec);
            pendingComment = null;
            made.add(value);
            return value;
        }

        private ValueSpec spec(Supplier<?> def, Class<?> clazz, Range<?> range, Predicate<Object> validator) {
            return new ValueSpec(def, pendingComment, clazz, range, validator);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> clazz = defaultValue.getClass();
            return add(path, spec(() -> defaultValue, clazz, null, null), new ConfigValue<>(full(path), () -> defaultValue));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, spec(() -> defaultValue, Boolean.class, null, null), new BooleanValue(full(path), () -> defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> r = new Range<>(Integer.class, min, max);
            return add(path, spec(() -> defaultValue, Integer.class, r, null), new IntValue(full(path), () -> defaultValue));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Range<Double> r = new Range<>(Double.class, min, max);
            return add(path, spec(() -> defaultValue, Double.class, r, null), new DoubleValue(full(path), () -> defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Predicate<Object> ok = v -> v instanceof List<?> l && l.stream().allMatch(elementValidator);
            return add(path, spec(() -> defaultValue, null, null, ok), new ConfigValue<>(full(path), () -> defaultValue));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unbalanced push/pop in config spec: " + currentPath);
            ForgeConfigSpec spec = new ForgeConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(sectionComments));
            for (ConfigValue<?> v : made) v.spec = spec;
            return spec;
        }
    }

    /** A handle on one value: get() reads the attached config, set() writes it (save() writes the file). */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
        }

        public T getDefault() { return defaultSupplier.get(); }

        private CommentedConfig config() {
            if (spec == null || spec.config == null)
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return spec.config;
        }

        @Override
        public T get() {
            CommentedConfig cfg = config();
            Object raw = cfg.get(path);
            ValueSpec vs = spec.values.get(path);
            // Forge returns the stored value, or the default when the entry is absent, and leaves
            // invalid values to the correction done on load; it also caches the result. This stub
            // reads the config on every call and gives the default whenever the stored value fails
            // the spec.
            if (vs != null && !vs.test(raw)) return getDefault();
            return convert(raw);
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }

        public void set(T value) { config().set(path, value); }

        public void save() {
            config();
            spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> def) { super(path, def); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> def) { super(path, def); }

        @Override Integer convert(Object raw) { return ((Number) raw).intValue(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> def) { super(path, def); }

        @Override Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }
}
