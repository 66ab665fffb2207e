// Replacement of the maker's QR scanner library, decoding through ZXing core.
package com.youdao.qrscan.view;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.youdao.qrscan.utils.CodeUtils;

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
        // The capture area, with a close control over it.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView close = new TextView(this);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        close.setPadding(padding, padding, padding, padding);
        close.setOnClickListener(this::onCloseClick);
        root.addView(close, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START));
        setContentView(root);
        captureFragment = new CaptureFragment();
        captureFragment.setAnalyzeCallback(resultCallback);
        getSupportFragmentManager().beginTransaction().replace(container.getId(), captureFragment).commit();
    }

    public void onCloseClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
