// Replacement of Walle's channel reader, which no registry serves: reads the APK signing block.
package com.meituan.android.walle;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Replacement of Walle's channel reader (not served by a registry here): reads the channel that a
 * packaging step wrote, as JSON {"channel": "..."}, into the APK Signing Block of the installed
 * APK under the ID 0x71777777.
 */
public final class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final String SIGNING_BLOCK_MAGIC = "APK Sig Block 42";

    private WalleChannelReader() {
    }

    /**
     * The channel of the installed APK, or null where it has none or can't be read.
     */
    public static String getChannel(Context context) {
        // Only the "channel" key is read: other keys written into the block are dropped, and
        // Walle's overloads with a default channel or for the extra info are not offered.
        ApplicationInfo info = context.getApplicationInfo();
        if (info == null || info.sourceDir == null) {
            return null;
        }
        try (RandomAccessFile apk = new RandomAccessFile(info.sourceDir, "r")) {
            byte[] value = findBlockValue(apk);
            return value == null ? null
                    : new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", null);
        } catch (IOException | RuntimeException | JSONException e) {
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile apk, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        apk.seek(offset);
        apk.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] findBlockValue(RandomAccessFile apk) throws IOException {
        // The End of Central Directory record ends the file, after a comment of at most 65535 bytes.
        long length = apk.length();
        if (length < EOCD_MIN_SIZE) {
            return null;
        }
        int tailSize = (int) Math.min(length, EOCD_MIN_SIZE + 0xFFFF);
        ByteBuffer tail = read(apk, length - tailSize, tailSize);
        int eocd = -1;
        for (int i = tailSize - EOCD_MIN_SIZE; i >= 0; i--) {
            if (tail.getInt(i) == EOCD_SIGNATURE && (tail.getShort(i + 20) & 0xFFFF) == tailSize - EOCD_MIN_SIZE - i) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) {
            return null;
        }
        long centralDirOffset = tail.getInt(eocd + 16) & 0xFFFFFFFFL;
        // The signing block sits just before the central directory and ends with its size and magic.
        if (centralDirOffset < 32) {
            return null;
        }
        ByteBuffer footer = read(apk, centralDirOffset - 24, 24);
        long blockSize = footer.getLong(0);
        byte[] magic = new byte[16];
        footer.position(8);
        footer.get(magic);
        if (!SIGNING_BLOCK_MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))
                || blockSize < 24 || blockSize > centralDirOffset - 8) {
            return null;
        }
        // Between the leading size and the footer: pairs of an 8-byte length, a 4-byte ID and a value.
        ByteBuffer pairs = read(apk, centralDirOffset - blockSize, (int) (blockSize - 24));
        while (pairs.remaining() >= 12) {
            long pairLength = pairs.getLong();
            if (pairLength < 4 || pairLength > pairs.remaining()) {
                return null;
            }
            int id = pairs.getInt();
            byte[] value = new byte[(int) (pairLength - 4)];
            pairs.get(value);
            if (id == CHANNEL_BLOCK_ID) {
                return value;
            }
        }
        return null;
    }
}
