package collections;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * コレクションのヘルパー
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * 二つのコレクションの同じ位置の要素を組にしたリストを返します. 短い方の長さで終わります.
     */
    public static <K, V> List<Map.Entry<K, V>> zip(Iterable<K> keys, Iterable<V> values) {
        List<Map.Entry<K, V>> pairs = new ArrayList<>();
        Iterator<K> k = keys.iterator();
        Iterator<V> v = values.iterator();
        while (k.hasNext() && v.hasNext()) {
            pairs.add(new AbstractMap.SimpleImmutableEntry<>(k.next(), v.next()));
        }
        return pairs;
    }
}
