// Stand-in for Flutter's DartExecutor (the Flutter engine cannot be had here): the messenger that
// method channels are made on; no Dart runs behind it.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
}
