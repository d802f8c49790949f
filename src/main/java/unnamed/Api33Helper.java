/*
 * Reads EXTRA_INTENT with the typed getter of API 33, which returns null when the extra is absent.
 */
package unnamed;

import android.content.Intent;

/** API 33 calls of InstallStatusReceiver. */
public final class Api33Helper {
    private Api33Helper() { }

    /** The typed EXTRA_INTENT. */
    public static Intent getExtraIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
