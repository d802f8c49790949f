package unnamed;

/** Stand-in for the Kotlin runtime's require failure. */
public final class Errors {
    private Errors() { }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
