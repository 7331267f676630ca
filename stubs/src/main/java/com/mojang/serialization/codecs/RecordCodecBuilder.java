// Stand-in for DataFixerUpper (com.mojang.serialization.codecs.RecordCodecBuilder): the library is not served here; written from the mod's calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function4;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * One field of a record O: how to read it (a MapCodec) and how to get it from an O.
 * {@code create(i -> i.group(fields...).apply(i, constructor))} builds a codec that reads every
 * field from a map and hands them to the constructor.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> decoder;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> decoder) {
        this.getter = getter;
        this.decoder = decoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public Function<O, F> getter() { return getter; }

    <T> DataResult<F> read(DynamicOps<T> ops, Map<String, T> input) { return decoder.decode(ops, input); }

    public static <O> Codec<O> create(Function<Instance<O>, MapCodec<O>> builder) {
        return builder.apply(new Instance<>()).codec();
    }

    /** Reads the fields in order and builds the record; the first failing field's message is the result. */
    private static <O> MapCodec<O> record(RecordCodecBuilder<O, ?>[] fields, Function<Object[], O> make) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.length];
                for (int k = 0; k < fields.length; k++) {
                    DataResult<?> r = fields[k].read(ops, input);
                    if (r.error().isPresent()) {
                        String msg = r.error().get().message();
                        return DataResult.error(() -> msg);
                    }
                    values[k] = r.result().orElse(null);
                }
                return DataResult.success(make.apply(values));
            }
            @Override public String toString() { return "RecordCodec[" + fields.length + " fields]"; }
        };
    }

    /** What the lambda given to {@link #create} receives: groups fields and passes constructors through. */
    public static final class Instance<O> {
        Instance() {}

        /** Passes a constructor through unchanged (kept for the mod's call shape). */
        public <A> A stable(A a) { return a; }

        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) { return new P1<>(f1); }

        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(f1, f2);
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                            RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(f1, f2, f3, f4);
        }
    }

    @SuppressWarnings("unchecked")
    public record P1<O, F1>(RecordCodecBuilder<O, F1> f1) {
        public MapCodec<O> apply(Instance<O> instance, Function<F1, O> make) {
            return record(new RecordCodecBuilder[]{f1}, v -> make.apply((F1) v[0]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        public MapCodec<O> apply(Instance<O> instance, BiFunction<F1, F2, O> make) {
            return record(new RecordCodecBuilder[]{f1, f2}, v -> make.apply((F1) v[0], (F2) v[1]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P4<O, F1, F2, F3, F4>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                        RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
        public MapCodec<O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> make) {
            return record(new RecordCodecBuilder[]{f1, f2, f3, f4},
                    v -> make.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]));
        }
    }
}
