/*
 * Creates HashMaps sized from an expected entry count, and collects streams into them.
 */
package shz.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * 按预计元素个数创建 Map
 */
public final class ToMap {
    private final int initialCapacity;

    private ToMap(int size) {
        // Chosen so the expected entries stay under HashMap's 0.75 load factor without resizing.
        // For example, size 12 gives 12/0.75+1 = 17, which HashMap rounds up to a table of 32.
        this.initialCapacity = (int) (size / 0.75f) + 1;
    }

    public static ToMap get(int size) {
        return new ToMap(size);
    }

    public <K, V> Map<K, V> build() {
        return new HashMap<>(initialCapacity);
    }

    /**
     * 将流中元素收集为 Map(键重复时后者覆盖前者)
     */
    public static <T, K, V> Map<K, V> explicitCollect(Stream<T> stream, Function<? super T, ? extends K> keyMapper,
                                                      Function<? super T, ? extends V> valueMapper, int size) {
        Map<K, V> map = get(size).build();
        // Uses put directly, so null keys and null values are accepted.
        stream.forEach(t -> map.put(keyMapper.apply(t), valueMapper.apply(t)));
        return map;
    }
}
