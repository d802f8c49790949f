package unnamed;

/** Stand-in for the Flutter embedding's FlutterPlugin: a plugin that the engine attaches and detaches. */
public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);
}
