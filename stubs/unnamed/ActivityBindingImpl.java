package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Stand-in for the Flutter embedding's activity binding: the activity, and the permission
 * listeners that plugins add themselves to.
 */
public final class ActivityBindingImpl implements ActivityPluginBinding {
    public final Activity activity;
    /**
     * Plugins add themselves to this set directly; the Flutter embedding's binding keeps its set
     * private behind addRequestPermissionsResultListener and
     * removeRequestPermissionsResultListener.
     */
    public final HashSet<RequestPermissionsResultListener> permissionListeners = new HashSet<>();

    public ActivityBindingImpl(Activity activity) {
        this.activity = activity;
    }

    /** Hands the activity's permission result to each listener. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        // Copied, so a listener may remove itself while the result goes round.
        for (RequestPermissionsResultListener l : new ArrayList<>(permissionListeners)) {
            handled |= l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        return handled;
    }
}
