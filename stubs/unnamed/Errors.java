package unnamed;

/** Stand-in for the outlined failure of a require check: an IllegalArgumentException. */
public final class Errors {
    private Errors() { }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
