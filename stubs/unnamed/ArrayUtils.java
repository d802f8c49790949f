package unnamed;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the Kotlin runtime's Array.asList(). */
public final class ArrayUtils {
    private ArrayUtils() { }

    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
