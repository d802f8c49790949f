package unnamed;

import java.io.File;

/** Stand-in for the FileProvider's failure on a file whose path can't be resolved. */
public final class Reporter {
    private Reporter() { }

    public static void fail(File file, String prefix) {
        throw new IllegalArgumentException(prefix + file);
    }
}
