// Plain stand-in of Flutter's DartExecutor: the engine's messenger. There is no Dart VM, so the
// Dart side is played by whoever holds the engine (a run or a test): it invokes methods on the
// native handlers, and answers or records what native code invokes on Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> callsToDart = new ConcurrentHashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        List<MethodCall> calls = callsToDart.computeIfAbsent(channel, c -> new ArrayList<>());
        synchronized (calls) {
            calls.add(call);
        }
        MethodChannel.MethodCallHandler dart = dartHandlers.get(channel);
        if (dart != null) {
            // The Dart handler runs at once on the calling thread and may answer before send
            // returns; in Flutter the reply comes later, on the platform thread.
            dart.onMethodCall(call, result != null ? result : new Ignored());
        } else if (result != null) {
            result.notImplemented();
        }
    }

    /** Dart side: calls a method on the native handler of the channel, as Dart's invokeMethod. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Runs the native handler synchronously on the caller's thread, where Flutter delivers
            // Dart's calls on the platform thread.
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Dart side: answers the methods native code invokes on the channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Dart side: the calls native code has invoked on the channel, in order. */
    public List<MethodCall> callsToDart(String channel) {
        List<MethodCall> calls = callsToDart.getOrDefault(channel, new ArrayList<>());
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The channels that have a native handler. */
    public Set<String> channels() {
        return new TreeSet<>(nativeHandlers.keySet());
    }

    private static class Ignored implements MethodChannel.Result {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    }
}
