package collections;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * マップのヘルパー
 */
public final class MapUtils {
    private MapUtils() {
    }

    /**
     * 組のリストからマップを作ります.
     */
    public static <K, V> Map<K, V> toMap(Iterable<Map.Entry<K, V>> pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (Map.Entry<K, V> pair : pairs) {
            map.put(pair.getKey(), pair.getValue());
        }
        return map;
    }

    /**
     * 空のマップを返します.
     */
    public static <K, V> Map<K, V> emptyMap() {
        return Collections.emptyMap();
    }
}
