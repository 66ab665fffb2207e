// Plain stand-in of the MSA device-id (OAID) SDK, which no registry serves.
package com.bun.miitmdid.core;

import android.content.Context;

/**
 * Plain stand-in of the MSA device-id SDK (not served by a registry here): the SDK loads its
 * native library and configuration here; the stand-in has nothing to load.
 */
public class JLibrary {

    public static void InitEntry(Context context) {
    }
}
