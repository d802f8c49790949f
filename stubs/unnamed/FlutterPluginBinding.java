package unnamed;

import android.content.Context;

/** Stand-in for the Flutter embedding's FlutterPluginBinding: what a plugin gets when it attaches. */
public final class FlutterPluginBinding {
    public final Context applicationContext;
    public final BinaryMessenger binaryMessenger;

    public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
        this.applicationContext = applicationContext;
        this.binaryMessenger = binaryMessenger;
    }
}
