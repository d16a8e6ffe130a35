// Stand-in for the Flutter engine's BinaryMessenger: the link between the Android host and the
// Dart side. Messages stay Java objects here, as Flutter's standard codec hands them over.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
