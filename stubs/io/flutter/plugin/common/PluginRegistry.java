// Plain stand-in of Flutter's plugin-registry listener types.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface PluginRegistry {

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /** The old embedding's registrar; this engine hands none in. */
    interface Registrar {
        Context context();

        Activity activity();

        BinaryMessenger messenger();

        /**
         * Flutter's registrar also has addRequestPermissionsResultListener, among others; this one
         * declares only four.
         */
        Registrar addActivityResultListener(ActivityResultListener listener);
    }
}
