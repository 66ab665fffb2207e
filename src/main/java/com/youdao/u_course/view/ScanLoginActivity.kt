/*
 * Scans QR codes for login and accepts only results that begin with "ucourse/". From such a result
 * it takes the "t" query parameter as the token, tells the plugin about it and opens
 * QrLoginActivity for a result, forwarding its own "data" extra. Any other code shows a dialog,
 * and closing that dialog resumes scanning. A RESULT_OK from the confirmation screen closes this
 * screen too; any other result is reported as a return from Confirm.
 */
package com.youdao.u_course.view

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.youdao.qrscan.utils.CodeUtils
import com.youdao.qrscan.view.ScanActivity
import com.youdao.u_course.plugin.QrScanLoginPlugin
import com.youdao.u_course.utils.LogHelper
import com.youdao.u_course.utils.ReportHelper

class ScanLoginActivity : ScanActivity() {
    companion object {
        const val TAG = "ScanLoginActivity"
        const val QR_LOGIN_REQUEST_CODE = 1212
    }

    private var data: HashMap<*, *>? = null

    private val analyzeCallback = object : CodeUtils.AnalyzeCallback {
        override fun onAnalyzeSuccess(mBitmap: Bitmap, result: String) {
            // Scanning is paused so no further results arrive while the token or error is being
            // handled.
            captureFragment?.pause()
            LogHelper.d(TAG, "getQr login result received");
            if (result.length > 0 && result.startsWith("ucourse/")) {
                // Adding a scheme and host lets Uri read the query, so for example
                // "ucourse/x?t=abc" gives the token "abc".
                val uri = Uri.parse("yddict://youdao.com/" + result)
                val token = uri.getQueryParameter("t")
                // A missing or empty "t" counts as an unsupported code.
                if (token != null && token.length > 0) {
                    QrScanLoginPlugin.onScanSuccess(token)
                    LogHelper.d(TAG, "getQr login token received")
                    val intent = Intent(this@ScanLoginActivity, QrLoginActivity::class.java)
                    intent.putExtra("token", token)
                    // The same map is forwarded so the confirmation reports carry the same
                    // context.
                    intent.putExtra("data", data)
                    startActivityForResult(intent, QR_LOGIN_REQUEST_CODE)
                } else {
                    showErrorDialog()
                }
            } else {
                showErrorDialog()
            }
        }

        override fun onAnalyzeFailed() {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureFragment?.setAnalyzeCallback(analyzeCallback)
        data = intent.getSerializableExtra("data") as HashMap<*, *>?
    }

    private fun getReportDataMap(): Map<String, String> {
        return this.data?.let {
            mapOf(
                "school" to it["school"].toString(),
                "course" to it["courseName"].toString(),
                "section" to it["section"].toString(),
                "userId" to it["userId"].toString(),
                "studentId" to it["studentId"].toString()
            )
        } ?: emptyMap()
    }

    private fun showErrorDialog() {
        val dialog = MyAlertDialog()
        dialog.setOnClickButtonListener { _ ->
            dialog.dismiss()
            // Only this dialog path resumes the paused scanner.
            captureFragment?.resume()
        }
        dialog.setContent("不支持此二维码")
        dialog.show(supportFragmentManager, "MyAlertDialog")
    }

    override fun onCloseClick(view: View?) {
        ReportHelper.report("Scan_Back_Click", getReportDataMap())
        super.onCloseClick(view)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or result code falls through to the Page_Scan report.
        if (requestCode == QR_LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            finish()
        } else {
            ReportHelper.report("Page_Scan", mapOf("from" to "Confirm"))
        }
    }
}
