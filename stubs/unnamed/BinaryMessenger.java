package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter embedding's messenger between Dart and the platform: routes a Dart call
 * to the handler of its channel, and a plugin's call to the Dart handler of that channel. A call
 * with no handler on the other side is answered notImplemented.
 */
public final class BinaryMessenger {
    private final Map<String, MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodCallHandler> dartHandlers = new HashMap<>();

    public void setMessageHandler(String channel, MethodCallHandler handler) {
        put(platformHandlers, channel, handler);
    }

    /** Where the Dart side hears the calls that plugins send on channel. */
    public void setDartHandler(String channel, MethodCallHandler handler) {
        put(dartHandlers, channel, handler);
    }

    /** A call from the Dart side. */
    public void send(String channel, MethodCall call, MethodResult result) {
        deliver(platformHandlers.get(channel), call, result);
    }

    public void sendToDart(String channel, MethodCall call, MethodResult result) {
        deliver(dartHandlers.get(channel), call, result);
    }

    private static void put(Map<String, MethodCallHandler> handlers, String channel, MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    private static void deliver(MethodCallHandler handler, MethodCall call, MethodResult result) {
        if (handler != null) {
            // The handler runs at once on the caller's thread, so the answer comes before send
            // returns; Flutter's messenger delivers messages asynchronously.
            handler.onMethodCall(call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }
}
