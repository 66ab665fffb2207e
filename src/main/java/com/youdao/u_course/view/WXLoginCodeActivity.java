/*
 * Gets a WeChat login code from a transparent activity. onCreate registers this activity as the
 * WXLoginUtil listener and opens WeChat. Each of onResult, onCancel and onFailed puts a
 * WeChatResultData under "wx_result" with RESULT_OK, then finishes through the handler. A loading
 * dialog appears whenever the window gains focus. If the user returns without a code, each resume
 * after the first schedules finish one second later. Callbacks, onPause and onDestroy clear
 * pending handler messages, and onDestroy unregisters the listener.
 */
package com.youdao.u_course.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.youdao.u_course.R;
import com.youdao.u_course.plugin.WeChatResultData;
import com.youdao.u_course.utils.LogHelper;
import com.youdao.u_course.utils.OnWXResultListener;
import com.youdao.u_course.utils.WXLoginUtil;

/**
 * 在获取登录code时需要拉取微信界面，启动一个透明的Activity，接收到结果后通过setResult返回。
 * */
public class WXLoginCodeActivity extends AppCompatActivity implements OnWXResultListener {
    private final String TAG = WXLoginCodeActivity.class.getSimpleName();

    // 在收到微信返回的code及取消、失败后，需要执行Activity的finish()
    private String loginCode;
    /**
     * True only until the first onResume, which comes right after launch and before WeChat
     * returns.
     */
    private boolean mIsFirstEnter = true;
    /**
     * Created on the main thread with the activity, so the posted finish calls run there.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        // The listener is registered before opening WeChat, so a result arriving later finds this
        // activity.
        WXLoginUtil.getInstance().setCodeListener(this);
        WXLoginUtil.getInstance().jumpWeChat();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogHelper.e(TAG, "onWindowFocusChanged: " + hasFocus);
        // Focus comes back each time WeChat closes, so this can run more than once;
        // showLoadingDialog reuses a dialog that is already showing.
        if (hasFocus) {
            showLoadingDialog("正在获取");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.e(TAG, "onResume: mIsFirstEnter :" + mIsFirstEnter);
        if (!mIsFirstEnter &&
                (loginCode == null || loginCode.isEmpty())) {   // 首次resume不处理，之后未拿到code则延时关闭
            // For example, if the user backs out of WeChat without a code, finish runs one second
            // later, unless onPause or a callback removes it first.
            mHandler.postDelayed(this::finish, 1000);
        }
        mIsFirstEnter = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a pending delayed finish while the activity is not in the foreground.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissLoadingDialog();
            postFinish();
        }
        // Every key is consumed, not only back, so no default key handling reaches the activity.
        return true;
    }

    /* 通过Tag查找Fragment */
    public <T extends Fragment> T findFragment(Class<? extends Fragment> fragmentClass) {
        String fragmentTag = fragmentClass.getSimpleName();
        // Unchecked cast; the tag is the class's simple name, the same tag that show uses below.
        return (T) getSupportFragmentManager().findFragmentByTag(fragmentTag);
    }
    
    // 显示加载中dialog
    private void showLoadingDialog(String msg) {
        Bundle bd = new Bundle();
        bd.putString(LoadingInfoDialog.KEY_MSG, msg);

        LoadingInfoDialog dialog = findFragment(LoadingInfoDialog.class);
        // A dialog that is found but not showing is replaced by a new instance rather than reused.
        if (null != dialog && dialog.isShowing()) {
            dialog.setMessage(msg);
        } else {
            try {
                dialog = LoadingInfoDialog.newInstance(msg);
                // Replaces the arguments from newInstance with an equivalent bundle that holds the
                // same message.
                dialog.setArguments(bd);

                // After state is saved, the dialog is simply not shown, rather than risking a
                // commit that fails.
                if (!getSupportFragmentManager().isStateSaved()) {
                    dialog.show(getSupportFragmentManager(), LoadingInfoDialog.class.getSimpleName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    // 隐藏加载中dialog
    private void dismissLoadingDialog() {
        // Looks up the dialog by the same simple-name tag; if none is found, nothing happens.
        DialogFragment rootDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(LoadingInfoDialog.class.getSimpleName());
        if (null != rootDialog) {
            try {
                rootDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // Unregistering stops later WeChat results from reaching a destroyed activity.
        WXLoginUtil.getInstance().setCodeListener(null);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResult(String code) {
        // A non-empty code stops the next onResume from scheduling the delayed finish.
        loginCode = code;
        // Removes a pending delayed finish, so only the postFinish below ends the activity.
        mHandler.removeCallbacksAndMessages(null);

        // 将code结果返回给上一个Activity
        Intent resultIntent = new Intent();
        WeChatResultData resultData = new WeChatResultData();
        resultData.setResultCode(WeChatResultData.SUCCESS);
        resultData.setLoginCode(code);
        resultIntent.putExtra("wx_result", resultData);
        // Cancel and failure also return RESULT_OK; the caller tells the cases apart by the
        // resultCode inside WeChatResultData.
        setResult(RESULT_OK, resultIntent);
        postFinish();
    }

    @Override
    public void onCancel() {
        mHandler.removeCallbacksAndMessages(null);

        Intent resultIntent = new Intent();
        WeChatResultData resultData = new WeChatResultData();
        // No login code is set for a cancel, only the CANCEL result code.
        resultData.setResultCode(WeChatResultData.CANCEL);
        resultIntent.putExtra("wx_result", resultData);
        setResult(RESULT_OK, resultIntent);
        postFinish();
    }

    @Override
    public void onFailed() {
        mHandler.removeCallbacksAndMessages(null);

        Intent resultIntent = new Intent();
        WeChatResultData resultData = new WeChatResultData();
        // No login code is set for a failure, only the FAILED result code.
        resultData.setResultCode(WeChatResultData.FAILED);
        resultIntent.putExtra("wx_result", resultData);
        setResult(RESULT_OK, resultIntent);
        postFinish();
    }

    // 通过Handler执行finish，便于在退出时清除执行事务
    private void postFinish() {
        // The posted finish runs after the current message, and removeCallbacksAndMessages in
        // onPause or onDestroy can still cancel it.
        mHandler.post(this::finish);
    }
}
