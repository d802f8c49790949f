package unnamed;

/** Stand-in for the Kotlin runtime's null-safe equality check. */
public final class Equality {
    private Equality() { }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
