package unnamed;

import java.util.Collections;
import java.util.List;

/** Stand-in for the Kotlin runtime's shared empty list. */
public final class Empty {
    @SuppressWarnings("rawtypes")
    public static final List INSTANCE = Collections.emptyList();

    private Empty() { }
}
