// Plain stand-in of Flutter's BinaryMessenger (no Dart VM here): the link between the native
// side's method channels and the Dart side, which DartExecutor lets a run or test play.
package io.flutter.plugin.common;

/**
 * Flutter's messenger carries byte buffers; this passes MethodCall objects.
 */
public interface BinaryMessenger {
    /** Native side: handles the calls Dart makes on the channel (null removes the handler). */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native side: invokes a method on Dart; result may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
