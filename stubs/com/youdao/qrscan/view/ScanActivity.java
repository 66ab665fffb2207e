// Replacement of the maker's QR scanner library, decoding through ZXing core.
package com.youdao.qrscan.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.youdao.qrscan.utils.CodeUtils;
import com.youdao.u_course.R;

/**
 * Replacement of the scanner library's scan screen (com.youdao.qrscan, not served by a registry
 * here): holds a {@link CaptureFragment} and a close control. Started for a result, it returns
 * RESULT_OK with the extras result_type 1 and result_string, the first QR code's text, or
 * RESULT_CANCELED when closed. Subclasses may set their own analyze callback.
 */
public class ScanActivity extends AppCompatActivity {
    protected CaptureFragment captureFragment;

    private final CodeUtils.AnalyzeCallback resultCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            Bundle extras = new Bundle();
            extras.putInt("result_type", 1);
            extras.putString("result_string", result);
            setResult(Activity.RESULT_OK, new Intent().putExtras(extras));
            finish();
        }

        // A frame without a code: the camera goes on to the next one.
        @Override
        public void onAnalyzeFailed() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        captureFragment = new CaptureFragment();
        captureFragment.setAnalyzeCallback(resultCallback);
        getSupportFragmentManager().beginTransaction().replace(R.id.captureContainer, captureFragment).commit();
    }

    public void onCloseClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
