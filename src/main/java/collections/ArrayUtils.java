package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 配列のヘルパー
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * 配列の要素を同じ順のリストにします.
     */
    public static <T> List<T> toList(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
