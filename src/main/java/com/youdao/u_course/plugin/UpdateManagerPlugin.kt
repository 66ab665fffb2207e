/*
 * Lets Dart download an APK through the system DownloadManager, read the downloaded package's name
 * and version, and open the installer, all over the "channel/update" method channel. One download
 * at a time is tracked through downloadId. onMethodCall sets it when a download is enqueued, and
 * the content observer or the completion broadcast clears it when the download succeeds, fails or
 * disappears. Progress comes from change notifications on the system downloads content URI. Each
 * notification is turned into a row lookup by getBytesAndStatus and then into a "downloadUpdate"
 * call posted to the main thread. onAttachedToEngine must run first, because it supplies the
 * context and registers both listeners, and onDetachedFromEngine unregisters them.
 */
package com.youdao.u_course.plugin

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import androidx.core.content.FileProvider

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.HashMap

class UpdateManagerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Null after detach; every use goes through ?. so that updates arriving after detach are
     * dropped.
     */
    var channel: MethodChannel? = null
    private var binding: FlutterPlugin.FlutterPluginBinding? = null

    /**
     * Results from the observer and receiver are posted here so that invokeMethod always runs on
     * the main looper.
     */
    val handler = Handler(Looper.getMainLooper())

    private var context: Context? = null

    private var observer: DownloadStatusObserver? = null

    private var downloadCompleteReceiver: BroadcastReceiver? = null

    private var downloadManager: DownloadManager? = null

    /**
     * Null means no download is tracked. A non-null value makes "downloadFile" fail until the
     * observer or receiver clears it.
     */
    private var downloadId: Long? = null

    companion object {
        const val TAG = "UpdateManagerPlugin" //调试TAG
        /**
         * Download, delete, install and getApkInfo all build the same path from this, e.g.
         * <externalFilesDir>/apk/ucourse_app.apk, so they always refer to one file.
         */
        const val APK_DOWNLOAD_PATH =
            "apk/ucourse_app.apk" // 相对于ExternalFilesDir下的路径
        // 系统下载的标记
        const val DOWNLOAD_CONTENT_URI = "content://downloads/my_downloads"
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = binding
        this.context = binding.applicationContext
        // 获取MethodChannel
        this.channel = MethodChannel(binding.binaryMessenger, "channel/update")
        this.channel?.setMethodCallHandler(this@UpdateManagerPlugin)

        // Runs after the context is assigned, since registerDownloadReceiver returns without
        // registering anything when context is null.
        registerDownloadReceiver()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.channel?.setMethodCallHandler(null)
        this.channel = null
        this.binding = null
        // Cleared so that the next downloadFile fetches the service again.
        downloadManager = null
        if (observer != null) {
            this.context?.contentResolver?.unregisterContentObserver(observer!!)
        }
        if (downloadCompleteReceiver != null) {
            this.context?.unregisterReceiver(downloadCompleteReceiver)
        }
        // Cleared last because both unregister calls above go through it.
        this.context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "downloadFile" -> {
                // Only one download may be tracked; a second request gets the error code
                // "downloadId != null".
                if (downloadId != null) {
                    result.error("downloadId != null", "downloadId != null", null)
                    return
                }
                if (downloadManager == null) {
                    downloadManager =
                        context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                }
                if (downloadManager != null) {
                    // Removes the previous APK at the fixed path, so that a later getApkInfo or
                    // installApk cannot read a stale package.
                    deleteOldApkFile() // 下载更新包前，先清除之前下载的历史apk文件
                    // Arguments must be a map whose "url" entry is a String; any other shape makes
                    // the cast throw.
                    val downloadUrl = (call.arguments as
                            Map<*, *>)["url"] as String
                    val request = DownloadManager.Request(Uri.parse(downloadUrl))
                    request.setDestinationInExternalFilesDir(
                        context,
                        null,
                        APK_DOWNLOAD_PATH
                    ) // 路径为Android/data包名/files下，应用卸载后文件会被删除
                    request.setMimeType("application/vnd.android.package-archive")
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) // 设置通知的显示类型，在下载进行中并且完成后显示通知
                    request.setTitle("有道优课") // 设置通知栏标题
                    request.setDescription("正在下载安装包")
                    // The id is stored before the observer can fire, because the observer ignores
                    // notifications while downloadId is null.
                    downloadId = downloadManager?.enqueue(request)
                    if (downloadId != null) {
                        Log.d(TAG, "onStartDownload: downloadId:$downloadId")
                        // Dart receives the id so it can match the downloadId field in later
                        // downloadUpdate events.
                        result.success(downloadId)
                    } else {
                        result.error("downloadId is null", "downloadId is null", null)
                    }
                } else {
                    result.error("downloadManager is null", "downloadManager is null", null)
                }
            }
            "installApk" -> {
                // 安装Apk
                val apkPath =
                    "${context?.getExternalFilesDir(null)?.path}${File.separator}${APK_DOWNLOAD_PATH}"
                // Succeeds right after startActivity without checking that the file exists or that
                // an installer opened.
                startInstallActivity(apkPath)
                result.success(null)
            }
            "getApkInfo" -> {
                // 获取对应APK的信息
                val apkPath =
                    "${context?.getExternalFilesDir(null)?.path}${File.separator}${APK_DOWNLOAD_PATH}"
                // Dart receives null when no APK is at the path or the archive cannot be parsed.
                result.success(getApkInfo(apkPath))
            }
        }
    }

    // 删除历史下载的apk文件
    private fun deleteOldApkFile() {
        // Any exception is swallowed, so a failed delete never stops the download from being
        // enqueued.
        try {
            val apkPath =
                "${context?.getExternalFilesDir(null)?.path}${File.separator}${APK_DOWNLOAD_PATH}"
            val file = File(apkPath)
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
        }
    }

    // 安装 APK
    private fun startInstallActivity(apkAbsolutePath: String) {
        if (context == null) {
            return
        }
        val file = File(apkAbsolutePath)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // 从非Activity的Context启动需要新任务栈
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val uriForFile = FileProvider.getUriForFile(
                context!!,
                "com.youdao.u_course.flutter.my_image_provider",
                file
            )
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive")
            // Also grants the URI explicitly to every package that can handle this intent, on top
            // of the intent flag.
            grantUriPermissions(intent, uriForFile)
        } else {
            intent.setDataAndType(
                Uri.fromFile(file),
                "application/vnd.android.package-archive"
            )
        }
        context?.startActivity(intent)
    }

    // 赋予对应的权限
    private fun grantUriPermissions(intent: Intent, uri: Uri) {
        // MATCH_DEFAULT_ONLY limits this to activities that an implicit ACTION_VIEW with this APK
        // type would start.
        val activities = context?.packageManager?.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        activities?.forEach {
            context?.grantUriPermission(
                it.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
    }

    private fun getApkInfo(absPath: String): Map<String, Any>? {
        if (TextUtils.isEmpty(absPath)) {
            return null
        }
        val file = File(absPath)
        if (!file.exists()) {
            return null
        }
        val context = this.context!!
        val pm: PackageManager = context.packageManager
        // Parses the archive without installing it; this returns null when the file is not a
        // readable package.
        val pkgInfo = pm.getPackageArchiveInfo(absPath, PackageManager.GET_ACTIVITIES)
        if (pkgInfo != null) {
            val appInfo: ApplicationInfo = pkgInfo.applicationInfo
            // Pointing both source dirs at the archive lets getApplicationLabel load the label
            // from the APK's own resources.
            appInfo.sourceDir = absPath
            appInfo.publicSourceDir = absPath

            val appName = pm.getApplicationLabel(appInfo).toString()
            val packageName = appInfo.packageName
            val versionName = pkgInfo.versionName
            // Gives a long in both branches, e.g. versionCode 42 becomes 42L on API levels below
            // 28, so Dart always sees the same numeric type.
            val versionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkgInfo.longVersionCode else pkgInfo.versionCode.toLong()
            val resultMap = HashMap<String, Any>()
            resultMap["appName"] = appName
            resultMap["packageName"] = packageName
            resultMap["versionName"] = versionName
            resultMap["versionCode"] = versionCode
            return resultMap
        }
        return null

    }

    /**
     * 注册系统下载的状态回调，用于感知下载取消，更新下载进展
     */
    private fun registerDownloadReceiver() {
        if (context == null) {
            return
        }
        // 注册进度回调
        val downloadStatusObserver = DownloadStatusObserver { uri ->
            if (downloadId == null) {
                // Notifications for downloads started by other callers, or after this one
                // finished, are ignored.
                return@DownloadStatusObserver
            }
            // Snapshot so that the query, the log and the posted event all use the same id, even
            // if the receiver clears the field meanwhile.
            val currentDownloadId = downloadId!!
            val bytesAndStatus = getBytesAndStatus(currentDownloadId)
            val currentSize = bytesAndStatus[0]
            val totalSize = bytesAndStatus[1]
            val status = bytesAndStatus[2]
            // A value of -1 comes from the defaults in getBytesAndStatus when no row was found, or
            // from a total size that is not yet known. Neither case produces an event.
            if (currentSize < 0 || totalSize < 0) {
                return@DownloadStatusObserver
            }
            Log.d(
                TAG,
                "onDownloadCallback: downloadId:$currentDownloadId," +
                        " currentSize:$currentSize," +
                        " totalSize:$totalSize," +
                        " status:$status," +
                        " uri:$uri"
            )

            // Runs on the main looper; the values captured in the closure are final, so later
            // notifications cannot change them.
            handler.post(Runnable {
                this.channel?.invokeMethod(
                    "downloadUpdate",
                    mapOf("currentSize" to currentSize,
                        "downloadId" to currentDownloadId,
                        "totalSize" to totalSize,
                        "status" to status,
                        "uri" to uri.toString())
                )
            })
            // 下载结束（失败或成功）就清空当前downloadId
            if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL) {
                // Once cleared, further notifications for this id are ignored and downloadFile
                // accepts a new request.
                downloadId = null
            }
        }
        // notifyForDescendants is true so that changes to each individual download row under this
        // URI also trigger the observer.
        context?.contentResolver?.registerContentObserver(
            Uri.parse(DOWNLOAD_CONTENT_URI),
            true,
            downloadStatusObserver
        )
        observer = downloadStatusObserver

        // 注册广播回调
        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action
                if (action == null || action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                    return
                }
                // -1 is used when the extra is missing; it never equals a non-null tracked id
                // returned by enqueue.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // Broadcasts for other downloads leave the tracked id untouched.
                if (downloadId != this@UpdateManagerPlugin.downloadId) {
                    return
                }
                // 查询不到下载记录（下载被取消）时通知Flutter
                if (getBytesAndStatus(downloadId)[2] == 0) {
                    // A status of 0 is the getBytesAndStatus default, meaning no row was found;
                    // Dart then receives status -1 and no sizes.
                    handler.post(Runnable {
                        this@UpdateManagerPlugin.channel?.invokeMethod(
                            "downloadUpdate",
                            mapOf("downloadId" to downloadId,
                                // 状态默认设置为-1
                                "status" to -1L)
                        )
                    })
                }
                // Cleared on every matching broadcast, whether the download was cancelled or
                // completed.
                this@UpdateManagerPlugin.downloadId = null
            }
        }
        downloadCompleteReceiver = receiver
        context?.registerReceiver(
            receiver,
            intentFilter
        )
    }

    /**
     * Returns [bytes so far, total bytes, status]. The result stays [-1, -1, 0] when the manager
     * is null or the query finds no row, e.g. after the download was removed.
     */
    fun getBytesAndStatus(downloadId: Long): IntArray {
        val bytesAndStatus = intArrayOf(-1, -1, 0)
        val query = DownloadManager.Query().setFilterById(downloadId)
        var cursor: Cursor? = null
        try {
            cursor = downloadManager?.query(query)
            if (cursor != null && cursor.moveToFirst()) {
                //已经下载的字节数
                bytesAndStatus[0] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                //总需要下载的字节数
                bytesAndStatus[1] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                //下载状态
                bytesAndStatus[2] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            }
        } finally {
            // Closed in finally, so the cursor is released even if a column lookup throws.
            cursor?.close()
        }
        return bytesAndStatus
    }

}
