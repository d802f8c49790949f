package unnamed;

/** Stand-in for the Flutter embedding's PluginRegistry.RequestPermissionsResultListener. */
public interface RequestPermissionsResultListener {
    /** True when this listener took the result. */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
