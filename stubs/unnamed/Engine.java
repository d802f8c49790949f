package unnamed;

import android.content.Context;

/** Stand-in for the Flutter engine: its messenger to the Dart side and its plugins. */
public final class Engine {
    public final BinaryMessenger binaryMessenger = new BinaryMessenger();
    public final PluginSet plugins;

    public Engine(Context context) {
        plugins = new PluginSet(new FlutterPluginBinding(context.getApplicationContext(), binaryMessenger));
    }
}
