// Stand-in for Flutter's BinaryMessenger: it plays the Dart side in process. invokeMethod calls a
// method on a channel and returns its answer; sent lists, in order, what was sent on a channel.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    /** The answer of a method that is not implemented. */
    public static final Object NOT_IMPLEMENTED = new Object() {
        @Override
        public String toString() {
            return "not implemented";
        }
    };

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<Object>> sent = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void send(String channel, Object message) {
        sent(channel).add(message);
    }

    /** The value given to success, NOT_IMPLEMENTED, or null while the call is unanswered. */
    public Object invokeMethod(String channel, String method, Object arguments) {
        final Object[] answer = {null};
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        return answer[0];
    }

    public List<Object> sent(String channel) {
        return sent.computeIfAbsent(channel, name -> new ArrayList<>());
    }
}
