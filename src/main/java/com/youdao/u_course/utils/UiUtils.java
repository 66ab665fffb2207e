/*
 * Converts between display units, drawables, Base64 or byte data and bitmaps, and answers
 * screen-shape questions for layout scaling. Screen width, height, density and density dpi are
 * cached in static fields where 0 means not yet measured, so the first call queries the default
 * display and later calls reuse the value. Methods without a Context parameter reach the display
 * and resources through the application instance. Screenshots are flattened onto white by blending
 * each pixel by its alpha.
 */
package com.youdao.u_course.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.youdao.u_course.application.MyApplication;

import java.lang.reflect.Method;
import java.util.Objects;

public class UiUtils {
    private static final String TAG = "UiUtils";

    private static int sDensityDpi;
    private static float sDensity;
    private static int sScreenWidth;
    private static int sScreenHeight;

    /**
     * Written by decodeBitmapFromResource on every decode, 2 in low-memory mode and 1 otherwise,
     * so it holds the sample size of the latest decode.
     */
    public static int DECODE_RESIZE = 1;
    private static final float XXHDPI_SCREEN_DENSITY = 3f;
    public static final float XHDPI_SCREEN_DENSITY = 2f;

    /**
     * Set to true only by isScaleBaseOnScreenWidth, when the long-to-short ratio is at least 1.85,
     * and never reset.
     */
    private static boolean mScaleBaseOnScreenWidth = false;

    private static boolean mHasCalculateWHRatio = false;

    /**
     * A value set here is returned instead of measuring; setting 0 makes the next getter measure
     * again.
     */
    public static void setScreenWidthPixels(int screenWidth) {
        sScreenWidth = screenWidth;
    }

    public static int getScreenWidthPixels(Context ctx) {
        if (sScreenWidth == 0) {
            // Determine the screen displayMetrics dimensions
            DisplayMetrics displayMetrics = new DisplayMetrics();

            WindowManager windowManager = (WindowManager) Objects.requireNonNull(ctx.getSystemService(Context.WINDOW_SERVICE));
            Display defaultDisplay = windowManager.getDefaultDisplay();
            defaultDisplay.getMetrics(displayMetrics);

            sScreenWidth = displayMetrics.widthPixels;
        }

        return sScreenWidth;
    }

    public static void setScreenHeightPixels(int screenHeight) {
        sScreenHeight = screenHeight;
    }

    public static int getScreenHeightPixels(Context ctx) {
        if (sScreenHeight == 0) {
            // Determine the screen displayMetrics dimensions
            DisplayMetrics displayMetrics = new DisplayMetrics();

            WindowManager windowManager = (WindowManager) Objects.requireNonNull(ctx.getSystemService(Context.WINDOW_SERVICE));
            Display defaultDisplay = windowManager.getDefaultDisplay();
            defaultDisplay.getMetrics(displayMetrics);

            sScreenHeight = displayMetrics.heightPixels;
        }

        return sScreenHeight;
    }

    public static Point getScreenSizePixels(Context context) {
        // If either cache is 0, both sides are re-measured, which overwrites a value set through
        // the setter for the other side.
        if (sScreenWidth == 0 || sScreenHeight == 0) {
            // Determine the screen displayMetrics dimensions
            DisplayMetrics displayMetrics = new DisplayMetrics();

            WindowManager windowManager = (WindowManager) Objects.requireNonNull(context.getSystemService(Context.WINDOW_SERVICE));
            Display defaultDisplay = windowManager.getDefaultDisplay();
            defaultDisplay.getMetrics(displayMetrics);

            sScreenWidth = displayMetrics.widthPixels;
            sScreenHeight = displayMetrics.heightPixels;
        }
        return new Point(sScreenWidth, sScreenHeight);
    }

    public static Bitmap drawable2Bitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // Both sizes are intrinsic, so a drawable that reports -1, such as a plain colour, gives
        // null.
        return getResizedBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    private static Bitmap getResizedBitmap(Drawable drawable, int w, int h) {
        if (drawable == null)
            return null;

        // Non-positive sizes fall back to the intrinsic size; if that is also non-positive, no
        // bitmap is created.
        if (w <= 0)
            w = drawable.getIntrinsicWidth();
        if (h <= 0)
            h = drawable.getIntrinsicHeight();

        if (w > 0 && h > 0) {
            // A drawable paints into its bounds, so the bounds must be set before draw, or it
            // would paint at whatever bounds it had last.
            drawable.setBounds(0, 0, w, h);
            Bitmap thumb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.draw(new Canvas(thumb));
            return thumb;
        }

        return null;
    }

    public static float getScreenDensity() {
        // 0 marks the density as unread; a failed read stores 1, so the read is not retried.
        if (sDensity != 0) {
            return sDensity;
        }

        return getScreenDensity(MyApplication.getInstance().getApplicationContext());
    }

    private static float getScreenDensity(Context ctx) {
        if (sDensity == 0) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();

                WindowManager windowManager = (WindowManager) Objects.requireNonNull(ctx.getSystemService(Context.WINDOW_SERVICE));
                Display defaultDisplay = windowManager.getDefaultDisplay();
                defaultDisplay.getMetrics(metrics);

                sDensity = metrics.density;
            } catch (Exception e) {
                sDensity = 1f;
            }
        }

        return sDensity;
    }

    public static int getScreenDensityDpi() {
        if (sDensityDpi == 0) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();

                WindowManager windowManager = (WindowManager) Objects.requireNonNull(MyApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
                Display defaultDisplay = windowManager.getDefaultDisplay();
                defaultDisplay.getMetrics(metrics);

                sDensityDpi = metrics.densityDpi;
            } catch (Exception e) {
                // Falls back to the platform baseline of 160 dpi when the display cannot be read.
                sDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
            }
        }

        return sDensityDpi;
    }

    public static float dipToPxFloat(final int dipValue) {
        return (int) (dipValue * getScreenDensity() + 0.5f);
    }

    public static int spToPx(final float dipValue) {
        return (int) (dipValue * getScreenDensity() + 0.5f);
    }

    /**
     * Adds 0.5 before the int cast to round to the nearest pixel: 10 dp at density 2.75 is 27.5 +
     * 0.5 = 28. The cast truncates toward zero, so -10 dp gives -27.
     */
    public static int dipToPx(final int dipValue) {
        return (int) (dipValue * getScreenDensity() + 0.5f);
    }

    /**
     * Reads the density from this context's resources on every call, not from the cache.
     */
    public static int dip2px(float dpValue, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dipToPx(Context ctx, final int dipValue) {
        return (int) (dipValue * getScreenDensity(ctx) + 0.5f);
    }

    /**
     * Drawable-->Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        try {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            // Opaque drawables need no alpha, so they use the 2-byte RGB_565 format; translucent
            // ones, or those of unknown opacity, get ARGB_8888.
            Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                    : Bitmap.Config.RGB_565;
            Bitmap bitmap = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception | Error e) {
            LogHelper.e(TAG, "UiUtils::" + e.toString());
        }
        return null;
    }

    public static double getScreenDensityAdapterRatio() {
        // Ratio relative to a 3x screen: density 2 gives 3 / 2 = 1.5, and density 3 gives 1.
        return XXHDPI_SCREEN_DENSITY / getScreenDensity();
    }

    public static Bitmap base64ToBitmap(String base64Data) {
        Bitmap bitmap = null;
        // The literal text null, as made when a null is turned into a string, is treated like
        // empty input.
        if (!TextUtils.isEmpty(base64Data) && !TextUtils.equals(base64Data, "null")) {
            try {
                // Everything up to the first comma is dropped, so a data URI such as
                // data:image/png;base64,<data> decodes only its payload; with no comma, indexOf
                // gives -1 and the whole string is decoded.
                byte[] bytes = Base64.decode(base64Data.substring(base64Data.indexOf(",") + 1), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static Bitmap bytesToBimap(byte[] data) {
        // data must not be null; an empty array gives null without decoding.
        if (data.length != 0) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } else {
            return null;
        }
    }


    /**
     * 将Bitmap背景色转为白色
     *
     * @param bitmap 原Bitmap
     * @return 白色Bitmap（若输入是空，此处返回值为空）
     */
    public static Bitmap changeBackgroundColorToWhite(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int bitW = bitmap.getWidth();
        int bitH = bitmap.getHeight();
        int pixelCount = bitW * bitH;
        int[] picPixels = new int[pixelCount];
        int index = 0;
        // Row-major walk: pixel (x=j, y=i) lands at index i*bitW + j, the layout that createBitmap
        // expects when the stride equals the width.
        for (int i = 0; i < bitH; i++) {
            for (int j = 0; j < bitW; j++) {
                picPixels[index] = getMixtureWhite(bitmap.getPixel(j, i));
                index++;
            }
        }
        return Bitmap.createBitmap(picPixels, bitW, bitH, Bitmap.Config.ARGB_8888);
    }

    private static int getMixtureWhite(int colorCodes) {
        int color_alpha = Color.alpha(colorCodes);
        int color_red = Color.red(colorCodes);
        int color_green = Color.green(colorCodes);
        int color_blue = Color.blue(colorCodes);
        color_red = getSingleMixtureWhite(color_red, color_alpha);
        color_green = getSingleMixtureWhite(color_green, color_alpha);
        color_blue = getSingleMixtureWhite(color_blue, color_alpha);
        // Color.rgb makes the result fully opaque, so the input alpha is used up by the blend and
        // is not kept.
        return Color.rgb(color_red, color_green, color_blue);
    }

    private static int getSingleMixtureWhite(int colorValue, int colorAlpha) {
        int temp = 255 - colorAlpha;
        // Blends the channel over white: value*alpha/255 plus the white share 255-alpha. A black
        // channel at alpha 128 gives 0 + 127 = 127, a fully transparent pixel gives 255, and an
        // opaque one keeps its value.
        temp = (colorValue * colorAlpha / 255) + temp;
        return temp > 255 ? 255 : temp;
    }

    /**
     * 判断设备是否有虚拟导航栏, qemu.hw.mainkeys 可覆盖系统配置
     */
    public static boolean checkDeviceHasNavigationBar() {
        Resources resources = MyApplication.getInstance().getApplicationContext().getResources();
        // Looks up the framework's boolean resource by name; id 0 means there is none, and the
        // default false stands.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavigationBar = false;
        if(id > 0) {
            hasNavigationBar = resources.getBoolean(id);
        }

        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            // SystemProperties is reached by reflection; any failure is logged, and the resource
            // answer is kept.
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            // A value of 1 means hardware keys are present, so there is no bar; 0 forces a bar;
            // any other value leaves the resource answer.
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "e" + e.toString());
        }
        return hasNavigationBar;
    }

    public static boolean isScaleBaseOnScreenWidth(int orientation) {
        // The ratio is worked out once, with the orientation of the first call, and reused by
        // every later call.
        if (!mHasCalculateWHRatio) {
            Context context = MyApplication.getInstance().getApplicationContext();
            int width = getScreenWidthPixels(context);
            int height = getScreenHeightPixels(context);

            // In landscape the sides are swapped, so that for sizes measured in the current
            // orientation the long side is divided by the short one.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = getScreenHeightPixels(context);
                height = getScreenWidthPixels(context);
            }

            float ratio = (float) height / width;
            // For example, 1080 x 2340 gives 2.17, so the flag is set; 1080 x 1920 gives 1.78, and
            // the flag stays false.
            if (ratio >= 1.85) {
                mScaleBaseOnScreenWidth = true;
            }
            mHasCalculateWHRatio = true;
        }

        // The flag answers for portrait; any other orientation, undefined included, gets the
        // opposite.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return mScaleBaseOnScreenWidth;
        } else {
            return !mScaleBaseOnScreenWidth;
        }
    }

    public static Bitmap screenshotForView(View iv) {
        // GONE views are skipped; INVISIBLE views still go through the capture.
        if(iv == null || iv.getVisibility() == View.GONE) {
            return null;
        }
        //允许当前窗口保存缓存信息，这样在下面就可以通过getDrawingCache()方法获得到当前窗口截图
        iv.setDrawingCacheEnabled(true);
        //调用下面这个方法才能重新获得当前窗口的截图
        iv.buildDrawingCache();
        //调用getDrawingCache()方法，生成Bitmap对象
        Bitmap screenshot = iv.getDrawingCache() == null ? null : Bitmap.createBitmap(iv.getDrawingCache());
        //如果不设置为false下次获取缓存时同样获取到此次的缓存
        iv.setDrawingCacheEnabled(false);
        return changeBackgroundColorToWhite(screenshot);
    }

    public static BitmapDrawable createBigBitmapDrawable(int rId) {
        return new BitmapDrawable(MyApplication.getInstance().getApplicationContext().getResources(), decodeBitmapFromResource(rId, true));
    }

    private static Bitmap decodeBitmapFromResource(int rId, boolean isBigBitmap) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Low-memory mode decodes at RGB_565 with inSampleSize 2, which halves each side, so 1000
        // x 800 becomes 500 x 400, a quarter of the pixels; otherwise ARGB_4444 at full size is
        // used.
        if (SpUserInfoUtils.isLowMemoryMode()) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        } else {
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(MyApplication.getInstance().getApplicationContext().getResources(), rId, options);
        DECODE_RESIZE = SpUserInfoUtils.isLowMemoryMode() ? 2 : 1;
        options.inSampleSize = DECODE_RESIZE;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(MyApplication.getInstance().getApplicationContext().getResources(), rId, options);
    }
}
