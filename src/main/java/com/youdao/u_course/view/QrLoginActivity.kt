/*
 * Shows a confirmation screen for a scanned login token and, when the button is pressed, calls
 * QrScanLoginPlugin.loginByToken with the token and the "data" map from the intent. On success it
 * returns RESULT_OK and closes. On failure it switches the screen into an error mode, and in that
 * mode the same button only closes the screen. The login callback sets isError, completion and
 * state, and the report helpers read them, so every report event carries the latest outcome
 * together with the school, course and user fields from loginParam.
 */
package com.youdao.u_course.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.databinding.DataBindingUtil
import com.youdao.u_course.R
import com.youdao.u_course.databinding.ActivityQrLoginBinding
import com.youdao.u_course.plugin.QrScanLoginPlugin
import com.youdao.u_course.utils.ReportHelper
import com.youdao.u_course.view.base.BaseActivity

class QrLoginActivity : BaseActivity() {
    private var dataBinding: ActivityQrLoginBinding? = null
    /**
     * The "token" extra replaces this in initViews; that extra may be null, and it is passed on to
     * loginByToken without a check.
     */
    private var loginToken: String? = ""
    /**
     * Once any login attempt fails, this stays true and turns the button into a close action; only
     * initViews resets it.
     */
    private var isError = false
    /**
     * Outcome label ("done", "timeout" or "others") added to Confirm_Login_Result reports.
     */
    private var completion = ""
    /**
     * State reported with back and cancel clicks: "0" before any failure, "1" after error code
     * 2205 and "2" after any other failure.
     */
    private var state = "0"
    /**
     * When this is null, every report is sent without the context fields.
     */
    private var loginParam: HashMap<*, *>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataBinding = DataBindingUtil.setContentView(this, R.layout.activity_qr_login)
        initViews()
    }

    private fun initViews() {
        isError = false;
        loginToken = intent.getStringExtra("token");
        // A missing extra gives null, but an extra that is not a HashMap would make this cast
        // throw.
        loginParam = intent.getSerializableExtra("data") as HashMap<*, *>?

        dataBinding?.titleView?.text = "登录确认"
        dataBinding?.tipsView?.text = "有道优课课后练习平台"
        dataBinding?.buttonView?.text = "登录"
        ReportHelper.report("Page_Confirm", getReportDataMap())
    }

    fun goScan(view: View) {
        // Finishing without setResult leaves RESULT_CANCELED, so the scanner screen stays open and
        // reports Page_Scan.
        ReportHelper.report("Confirm_Back_Click", getStateReportData())
        finish()
    }

    fun onCancel(view: View) {
        ReportHelper.report("Confirm_Cancel_Click", getStateReportData())
        val intentResult = Intent()
        // RESULT_OK here makes ScanLoginActivity finish as well, the same as a successful login.
        setResult(Activity.RESULT_OK, intentResult)
        finish()
    }

    fun onButtonClick(view: View) {
        if (!isError) {
            // The overlay stays visible until the callback hides it.
            showLoading()
            QrScanLoginPlugin.loginByToken(loginToken, loginParam) { isSuccess, error, errorCode ->
                run {
                    // The overlay is hidden before branching, so it is cleared on both success and
                    // failure.
                    hideLoading()
                    Log.d("QrLoginActivity", "onSSOLogin: " + error)
                    if (isSuccess) {
                        completion = "done"
                        ReportHelper.report("Confirm_Login_Result", getLoginResultReportData())
                        val intentResult = Intent()
                        setResult(Activity.RESULT_OK, intentResult)
                        finish()
                    } else {
                        // 2205: the login info has expired
                        if (errorCode == 2205) {
                            isError = true;
                            dataBinding?.titleView?.text = "登录信息已失效"
                            dataBinding?.tipsView?.text = "请重新扫码"
                            dataBinding?.buttonView?.text = "重新扫码登录"
                            dataBinding?.imageView?.setImageDrawable(
                                resources.getDrawable(R.drawable.qr_login_failed)
                            )
                            completion = "timeout"
                            ReportHelper.report("Confirm_Login_Result", getLoginResultReportData())
                            // State changes only after the result report, so it shows up in later
                            // back or cancel reports.
                            state = "1"
                        } else {
                            isError = true;
                            dataBinding?.titleView?.text = "登录失败"
                            dataBinding?.tipsView?.text = "请重新扫码"
                            dataBinding?.buttonView?.text = "重新扫码登录"
                            dataBinding?.imageView?.setImageDrawable(
                                resources.getDrawable(R.drawable.qr_login_failed)
                            )
                            completion = "others"
                            ReportHelper.report("Confirm_Login_Result", getLoginResultReportData())
                            state = "2"
                        }
                    }
                }
            }
        } else {
            // A press in error mode closes without a result, so the scanner resumes its own flow.
            ReportHelper.report("Confirm_Again_Click", getReportDataMap())
            finish()
        }
    }

    private fun getReportDataMap(): Map<String, String> {
        // Each missing key becomes the text "null", because toString on a null value returns
        // "null".
        return this.loginParam?.let {
            mapOf(
                "school" to it["school"].toString(),
                "course" to it["courseName"].toString(),
                "section" to it["section"].toString(),
                "userId" to it["userId"].toString(),
                "studentId" to it["studentId"].toString()
            )
        } ?: emptyMap()
    }

    private fun getLoginResultReportData(): Map<String, String> {
        // Copies the base context map and adds the completion field to it.
        val dataMap = getReportDataMap().toMutableMap()
        dataMap["completion"] = completion
        return dataMap
    }

    private fun getStateReportData(): Map<String, String> {
        val dataMap = getReportDataMap().toMutableMap()
        dataMap["state"] = state
        return dataMap
    }

    private fun showLoading() {
        dataBinding?.loadingLayout?.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        dataBinding?.loadingLayout?.visibility = View.GONE
    }
}
