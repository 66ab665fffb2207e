// Plain stand-in of the Flutter embedding's application class.
package io.flutter.app;

import android.app.Application;

/**
 * Plain stand-in of the Flutter embedding's application class (no Flutter engine here): the
 * app's Application subclasses it.
 */
public class FlutterApplication extends Application {
}
