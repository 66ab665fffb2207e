/*
 * Checks that UiUtils.screenshotForView returns null for a view that has never been laid out, and
 * after layout(0, 0, 4, 3) returns a bitmap of exactly 4 by 3.
 */
package com.youdao.u_course.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {
    @Test
    public void screenshotIsTheViewsSizeAndNullWhileItHasNone() {
        View view = new View(RuntimeEnvironment.getApplication());
        assertNull(UiUtils.screenshotForView(view));
        view.layout(0, 0, 4, 3);
        Bitmap shot = UiUtils.screenshotForView(view);
        assertEquals(4, shot.getWidth());
        assertEquals(3, shot.getHeight());
    }
}
