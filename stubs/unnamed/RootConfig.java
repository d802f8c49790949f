package unnamed;

import java.io.File;
import java.util.HashMap;

/** Stand-in for the FileProvider's path strategy: its authority and its roots by name. */
public final class RootConfig {
    public final String authority;
    public final HashMap<String, File> roots = new HashMap<>();

    public RootConfig(String authority) {
        this.authority = authority;
    }
}
