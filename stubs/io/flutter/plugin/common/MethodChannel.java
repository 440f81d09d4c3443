// Stand-in for Flutter's MethodChannel (the Flutter engine cannot be had here): it holds the
// handler for the calls that Dart would make; no Dart runs to make them.
package io.flutter.plugin.common;

public class MethodChannel {

    private MethodCallHandler handler;

    public MethodChannel(BinaryMessenger messenger, String name) {
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
