package unnamed;

/** Stand-in for the Flutter embedding's ActivityPluginBinding; ActivityBindingImpl implements it. */
public interface ActivityPluginBinding {
}
