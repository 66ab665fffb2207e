package com.youdao.u_course.view.webview

import android.Manifest
import android.app.Activity
import android.os.Build
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.core.app.ActivityCompat

open class KadaWebViewChromeClient(val activity: Activity) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (request?.resources?.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)!!) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS
                    ), 111
                )
                request.grant(request.resources)
            }
        }
    }
}
