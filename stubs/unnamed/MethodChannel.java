package unnamed;

/** Stand-in for the Flutter embedding's MethodChannel: one named channel on a messenger. */
public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Dart's calls on this channel go to handler; null stops them. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Sends a call to the Dart side; result may be null. */
    public void invokeMethod(String method, Object arguments, MethodResult result) {
        messenger.sendToDart(name, new MethodCall(method, arguments), result);
    }
}
