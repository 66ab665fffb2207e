// Plain stand-in of the Flutter tool's generated list of the Dart project's pub plugins. That
// project is not part of this one, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
