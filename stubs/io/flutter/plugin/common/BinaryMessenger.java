// Stand-in for Flutter's BinaryMessenger (the Flutter engine cannot be had here).
package io.flutter.plugin.common;

public interface BinaryMessenger {
}
