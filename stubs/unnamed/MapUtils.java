package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Kotlin runtime's mapOf(pairs): a map in the pairs' order. */
public final class MapUtils {
    private MapUtils() { }

    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(Pair<? extends K, ? extends V>... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (Pair<? extends K, ? extends V> p : pairs) map.put(p.first, p.second);
        return map;
    }
}
