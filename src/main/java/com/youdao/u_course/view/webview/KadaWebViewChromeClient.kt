/*
 * Answers page requests for microphone capture by asking the activity for the audio permissions,
 * then granting only audio capture when RECORD_AUDIO is already held.
 */
package com.youdao.u_course.view.webview

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

open class KadaWebViewChromeClient(val activity: Activity) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest?) {
        // Below Lollipop the request is neither granted nor denied here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A request that does not include audio capture gets no answer from this method.
            if (request?.resources?.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)!!) {
                // Returns at once, and the user's answer arrives later through the activity, so
                // the check below reads the permission as it stands now.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS
                    ), 111
                )
                // Only the microphone, and only once the user has allowed it; until then the page
                // is refused and may ask again.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else {
                    request.deny()
                }
            }
        }
    }
}
