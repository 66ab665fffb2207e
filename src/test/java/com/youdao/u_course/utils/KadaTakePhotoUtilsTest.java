/*
 * Checks that KadaTakePhotoUtils.INSTANCE.compressBitmap re-encodes a JPEG over its size limit
 * into something smaller but larger than a quality-0 encoding, and returns a small JPEG as the
 * very same array.
 */
package com.youdao.u_course.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class KadaTakePhotoUtilsTest {
    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    @Test
    public void onlyImagesOverTheLimitAreReEncodedAtTheQualityTheirSizeRatioGives() {
        // Random opaque pixels from a fixed seed of 7 resist JPEG compression, so the 640 by 640
        // image at quality 100 is always over 340 KiB.
        Bitmap noise = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 640; x++) {
                noise.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
            }
        }
        byte[] large = jpeg(noise, 100);
        assertTrue(large.length > 340 * 1024);
        byte[] compressed = KadaTakePhotoUtils.INSTANCE.compressBitmap(large);
        assertTrue(compressed.length < large.length);
        Bitmap decoded = BitmapFactory.decodeByteArray(large, 0, large.length);
        // Being larger than the quality-0 encoding of the same picture shows the chosen quality is
        // above zero.
        assertTrue(compressed.length > jpeg(decoded, 0).length);

        byte[] small = jpeg(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), 100);
        // assertSame checks identity, so an image under the limit is returned untouched rather
        // than copied or re-encoded.
        assertSame(small, KadaTakePhotoUtils.INSTANCE.compressBitmap(small));
    }
}
