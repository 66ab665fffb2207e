/*
 * Drives pickImage on "channel/image_picker" from Dart and plays the activity that pickImage
 * starts. Source 1 picks from the gallery and source 0 uses the camera. pickImage starts the call
 * without idling, and returnResult feeds the activity result back into the host and then idles, so
 * the DartSide answer is read only after that. The tests cover the answer for each source,
 * cancellation, the camera permission flow, the rule that allows only one pending call, and an
 * engine with no activity.
 */
package com.youdao.u_course.plugin.image_picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.youdao.u_course.plugin.DartSide;
import com.youdao.my_image_picker.TestMediaStore;

import com.youdao.u_course.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class ClipImagePickerPluginTest {
    private static final String CHANNEL = "channel/image_picker";
    private FlutterFragmentActivity host;
    private DartExecutor dart;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = host.getFlutterEngine().getDartExecutor();
    }

    /**
     * The returned DartSide is filled in later, once the plug-in replies. Until then, answered
     * stays false.
     */
    private DartSide pickImage(int source) {
        DartSide answer = new DartSide();
        dart.invokeMethod(CHANNEL, "pickImage", Collections.singletonMap("source", source), answer);
        return answer;
    }

    /** The started activity returns; the plug-in answers Dart on the main looper. */
    private void returnResult(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // receiveResult routes the result to the host's onActivityResult, which is where the
        // plug-in picks it up.
        shadowOf(host).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void galleryAnswersTheFilePathOfTheReturnedImage() throws Exception {
        // Registers the test media provider and adds one image row, so the gallery result can
        // point at a content Uri that resolves.
        TestMediaStore.register();
        Uri image = TestMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Camera", "a.jpg", "image/jpeg", 1, 0, true);
        DartSide answer = pickImage(1);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());

        returnResult(started, Activity.RESULT_OK, new Intent().setData(image));
        // The answer is a file path, not the Uri. The file holds exactly the bytes the test
        // compares against.
        assertArrayEquals("a.jpg".getBytes(), Files.readAllBytes(new File((String) answer.value).toPath()));
    }

    @Test
    public void cameraAnswersTheFilePathOnOkAndNullOnCancel() throws Exception {
        // With the camera permission already granted, pickImage starts the capture intent straight
        // away instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DartSide answer = pickImage(0);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri comes from the app's own provider authority, so the camera app writes
        // into a file the app owns.
        assertEquals("com.youdao.u_course.flutter.my_image_provider", output.getAuthority());

        returnResult(started, Activity.RESULT_OK, null);
        File photo = new File((String) answer.value);
        assertEquals(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        // The photo file lies in the app's external Pictures directory, and the provider exposes
        // it under the "/pictures/" path with the same file name.
        assertEquals("/pictures/" + photo.getName(), output.getPath());
        assertTrue(photo.exists());

        // A cancelled capture is still answered, as a success with a null value rather than an
        // error, so Dart is never left waiting.
        DartSide cancelled = pickImage(0);
        returnResult(shadowOf(host).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
    }

    @Test
    public void refusedCameraPermissionAndASecondPendingCallAnswerErrors() {
        // Without a camera grant, the call asks for CAMERA and stays pending instead of starting
        // the capture.
        DartSide answer = pickImage(0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        // A second call while one is pending is refused at once with "already_active", and the
        // first call is left unanswered.
        DartSide second = pickImage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("already_active", second.errorCode);
        assertFalse(answer.answered);

        // Denying the permission turns the pending call into the "camera_access_denied" error.
        host.onRequestPermissionsResult(shadowOf(host).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("camera_access_denied", answer.errorCode);
    }

    @Test
    public void withoutAnActivityPickImageAnswersNoActivity() {
        // A bare engine with the plug-in but no attached activity, so pickImage has nothing to
        // start from. The error is checked without idling the looper.
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new ClipImagePickerPlugin());
        DartSide answer = new DartSide();
        engine.getDartExecutor().invokeMethod(CHANNEL, "pickImage", Collections.singletonMap("source", 1), answer);
        assertEquals("no_activity", answer.errorCode);
    }
}
