/*
 * Feeds AndroidAutoSize a design size chosen from the current orientation, and keeps the window in
 * an immersive mode with the navigation bar hidden. getResources caches the orientation on the
 * main thread before it converts density. getSizeInDp and isBaseOnWidth read that cache, so it
 * must be updated first. The system UI style is applied in onCreate, on each focus change, and
 * from a visibility listener installed in onResume.
 */
package com.youdao.u_course.view.base;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.youdao.u_course.utils.SystemHelper;
import com.youdao.u_course.utils.UiUtils;

import me.jessyan.autosize.AutoSizeCompat;
import me.jessyan.autosize.internal.CancelAdapt;
import me.jessyan.autosize.internal.CustomAdapt;

/**
 * Base activity that implements {@link CustomAdapt}, telling AndroidAutoSize the adaptation
 * size and criteria of the current Activity based on its orientation.
 * Subclasses implementing {@link CancelAdapt} skip the adaptation.
 *
 * @see CustomAdapt
 */
public class BaseActivity extends AppCompatActivity implements CustomAdapt, OrientationCallBack {

    /**
     * Cached Configuration orientation, starting as portrait. It is refreshed by getResources on
     * the main thread and by onResume, and read by the adaptation getters and getOrientation.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setSystemUIStyle();
        super.onCreate(savedInstanceState);
    }

    @Override
    public Resources getResources() {
        // Activities that also implement CancelAdapt get the plain resources, so neither the
        // density nor the cached orientation changes.
        if (this instanceof CancelAdapt) {
            return super.getResources();
        }
        Resources resources = super.getResources();
        // Density is only converted on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Stored before the conversion because getSizeInDp and isBaseOnWidth both read this
            // field.
            orientation = resources.getConfiguration().orientation;
            AutoSizeCompat.autoConvertDensity(resources, getSizeInDp(), isBaseOnWidth());
        }
        return resources;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setSystemUIStyle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the style on every visibility change except the two fullscreen flags alone.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if (visibility != View.SYSTEM_UI_FLAG_FULLSCREEN && visibility != View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) {
                setSystemUIStyle();
            }
        });
        // onResume runs on the main thread, so this getResources call also reconverts the density
        // unless the activity implements CancelAdapt.
        orientation = getResources().getConfiguration().orientation;
    }

    private void setSystemUIStyle() {
        try {
            // Starts from the current flags so they are kept; below KitKat the value is written
            // back unchanged.
            int visibility = getWindow().getDecorView().getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // SYSTEM_UI_FLAG_HIDE_NAVIGATION 隐藏虚拟按键
                // SYSTEM_UI_FLAG_IMMERSIVE_STICKY 沉浸式
                visibility |= (int) SystemHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION") |
                        (int) SystemHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN") |
                        (int) SystemHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_HIDE_NAVIGATION") |
                        (int) SystemHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_IMMERSIVE_STICKY") |
                        (int) SystemHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_STABLE");
            }
            // Applied through SystemHelper reflection; a NullPointerException anywhere in the
            // block is caught and ignored.
            SystemHelper.invokeInstanceMethod(getWindow().getDecorView(), "setSystemUiVisibility", new Class[]{int.class}, new Object[]{visibility});
        } catch (NullPointerException e) {
        }
    }

    @Override
    public boolean isBaseOnWidth() {
        return UiUtils.isScaleBaseOnScreenWidth(orientation);
    }

    @Override
    public float getSizeInDp() {
        // Returns the side of a 360 by 640 dp design that matches the chosen axis: portrait and
        // width-based gives 360, portrait and height-based 640, landscape and width-based 640,
        // landscape and height-based 360.
        return orientation == Configuration.ORIENTATION_PORTRAIT ? UiUtils.isScaleBaseOnScreenWidth(orientation) ? 360 : 640
                : UiUtils.isScaleBaseOnScreenWidth(orientation) ? 640 : 360;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }
}
