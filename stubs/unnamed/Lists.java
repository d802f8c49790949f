package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Kotlin runtime's Iterable.toList(): a copy. */
public final class Lists {
    private Lists() { }

    public static <T> List<T> toList(Iterable<T> items) {
        List<T> out = new ArrayList<>();
        for (T item : items) out.add(item);
        return out;
    }
}
