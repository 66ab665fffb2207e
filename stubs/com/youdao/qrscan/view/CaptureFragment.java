// Replacement of the maker's QR scanner library, decoding through ZXing core.
package com.youdao.qrscan.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.youdao.qrscan.utils.CodeUtils;
import com.youdao.qrscan.utils.ZXingLibrary;

import java.util.Collections;
import java.util.Map;

/**
 * Replacement of the scanner library's capture fragment (com.youdao.qrscan, not served by a
 * registry here). The camera is a device and is not rebuilt: its preview is a plain dark view
 * with a viewfinder, and a run hands each camera frame, as a Bitmap on the main thread, to
 * {@link #onFrame}. Frames are decoded for real through ZXing while the fragment is resumed and
 * not paused; the camera restarts, and decoding with it, each time the fragment resumes.
 */
public class CaptureFragment extends Fragment {
    private static final Map<DecodeHintType, Object> HINTS = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    private CodeUtils.AnalyzeCallback analyzeCallback;
    private boolean paused;

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    /** Stops decoding frames until {@link #resume} or the fragment's next resume. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout preview = new FrameLayout(inflater.getContext());
        preview.setBackgroundColor(Color.BLACK);
        DisplayMetrics metrics = ZXingLibrary.displayMetrics(inflater.getContext());
        int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 2 / 3;
        View viewfinder = new View(inflater.getContext());
        viewfinder.setBackgroundColor(0x40FFFFFF);
        preview.addView(viewfinder, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    /** A camera frame: decoded and reported to the callback, unless decoding is stopped. */
    public void onFrame(Bitmap frame) {
        if (paused || !isResumed() || analyzeCallback == null) {
            return;
        }
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        String text;
        try {
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            text = new QRCodeReader().decode(image, HINTS).getText();
        } catch (ReaderException e) {
            analyzeCallback.onAnalyzeFailed();
            return;
        }
        analyzeCallback.onAnalyzeSuccess(frame, text);
    }
}
