/*
 * Wraps a content observer that forwards each change notification's URI to the supplied callback.
 */
package com.youdao.u_course.plugin

import android.database.ContentObserver
import android.net.Uri

/**
 * 下载状态观察者
 */
class DownloadStatusObserver(
        val callBack :((Uri?)->Unit)) : ContentObserver(null) {

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        callBack(uri)
    }
}
