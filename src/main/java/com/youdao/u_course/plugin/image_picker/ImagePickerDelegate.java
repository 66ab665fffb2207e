/*
 * Serves one image request at a time: pendingResult holds the caller's result from the moment a
 * request is accepted until finishWithSuccess or finishWithError answers it, and any second
 * request in the meantime is refused. The gallery path starts a get-content intent and copies the
 * chosen image into the cache directory. The camera path may first ask for the camera permission,
 * then creates the output file and starts image capture. The result and permission callbacks
 * finish the pending call, and the cache carries the camera file across an activity recreation.
 */
package com.youdao.u_course.plugin.image_picker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs pickImage for ClipImagePickerPlugin, one call at a time: the gallery through a get-content
 * intent (the picked image is copied to a file in the cache directory), the camera through an
 * image-capture intent into a new file under the given directory, shared through the app's
 * FileProvider. Answers the file's path, or null when the user cancels.
 */
public class ImagePickerDelegate implements PluginRegistry.ActivityResultListener,
        PluginRegistry.RequestPermissionsResultListener {
    /**
     * These request codes let the two callbacks tell this delegate's results apart from others the
     * activity receives, so they must differ from every other request code the activity uses.
     */
    static final int REQUEST_CODE_CHOOSE_IMAGE_FROM_GALLERY = 2342;
    static final int REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA = 2343;
    static final int REQUEST_CAMERA_IMAGE_PERMISSION = 2345;
    /**
     * Must match a FileProvider declared with this authority whose paths cover
     * externalFilesDirectory, or getUriForFile fails.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.youdao.u_course.flutter.my_image_provider";

    private final Activity activity;
    private final File externalFilesDirectory;
    private final ImagePickerCache cache;
    /**
     * Non-null exactly while a request is outstanding; setPendingResult and the two finish methods
     * keep that rule.
     */
    private MethodChannel.Result pendingResult;
    /**
     * Output file of the current camera request. A delegate made for a recreated activity starts
     * with this field empty, which is why saveStateBeforeResult copies its path to the cache.
     */
    private File pendingCameraFile;

    public ImagePickerDelegate(Activity activity, File externalFilesDirectory, ImagePickerCache cache) {
        this.activity = activity;
        this.externalFilesDirectory = externalFilesDirectory;
        this.cache = cache;
    }

    /** Called before the activity may be recycled while the camera is open. */
    public void saveStateBeforeResult() {
        // Saves only while a camera request is outstanding; otherwise there is nothing to recover.
        if (pendingResult != null && pendingCameraFile != null) {
            cache.saveCameraImagePath(pendingCameraFile.getPath());
        }
    }

    public void chooseImageFromGallery(MethodCall call, MethodChannel.Result result) {
        // A refused request has already been answered with already_active, so it just returns.
        if (!setPendingResult(result)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts any image MIME type; the chosen URI's actual type later picks the extension of
        // the copy.
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE_FROM_GALLERY);
    }

    public void takeImageWithCamera(MethodCall call, MethodChannel.Result result) {
        if (!setPendingResult(result)) {
            return;
        }
        // Without the permission the request stays pending, and onRequestPermissionsResult either
        // continues it or fails it.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_IMAGE_PERMISSION);
            return;
        }
        launchTakeImageWithCameraIntent();
    }

    private void launchTakeImageWithCameraIntent() {
        try {
            // createTempFile makes a new, uniquely named file with the given prefix and suffix in
            // externalFilesDirectory.
            pendingCameraFile = File.createTempFile("image_picker_", ".jpg", externalFilesDirectory);
        } catch (IOException e) {
            // Finishing here clears pendingResult, so the next request is accepted.
            finishWithError("create_file_failed", e.getMessage());
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, pendingCameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app read and write the content URI it is given as the output.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_IMAGE_PERMISSION) {
            return false;
        }
        // An empty grantResults array, as when the permission request is interrupted, counts as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchTakeImageWithCameraIntent();
        } else {
            finishWithError("camera_access_denied", "The user did not allow camera access.");
        }
        // Returning true tells the registry that this request code was handled here.
        return true;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHOOSE_IMAGE_FROM_GALLERY) {
            // A cancelled pick, or one without a URI, answers null rather than an error.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                finishWithSuccess(null);
                return true;
            }
            try {
                finishWithSuccess(copyToCache(data.getData()));
            } catch (IOException e) {
                finishWithError("read_failed", e.getMessage());
            }
            return true;
        }
        if (requestCode == REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA) {
            // After a recreation the field is empty, so the path saved by saveStateBeforeResult is
            // used instead; that path may itself be null.
            String path = pendingCameraFile != null ? pendingCameraFile.getPath() : cache.retrieveCameraImagePath();
            pendingCameraFile = null;
            // The saved path is used only once; clearing it keeps a stale path out of a later
            // capture.
            cache.clear();
            // Any result code other than RESULT_OK, such as a cancel, answers null.
            finishWithSuccess(resultCode == Activity.RESULT_OK ? path : null);
            return true;
        }
        return false;
    }

    private String copyToCache(Uri uri) throws IOException {
        // Takes the extension from the content's MIME type, so image/png gives png; when the type
        // is unknown, the copy is named with .jpg.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
        File file = File.createTempFile("image_picker_", "." + (extension != null ? extension : "jpg"), activity.getCacheDir());
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns no bytes. Try-with-resources closes both
            // streams even when a read fails, and the IOException reaches onActivityResult as
            // read_failed.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file.getPath();
    }

    private boolean setPendingResult(MethodChannel.Result result) {
        if (pendingResult != null) {
            // The new caller is answered at once, and the pending request is left untouched.
            result.error("already_active", "Image picker is already active", null);
            return false;
        }
        pendingResult = result;
        return true;
    }

    private void finishWithSuccess(Object path) {
        // The guard turns a late or second answer into a no-op, since a Result may be answered
        // only once.
        if (pendingResult != null) {
            pendingResult.success(path);
            pendingResult = null;
        }
    }

    private void finishWithError(String code, String message) {
        if (pendingResult != null) {
            pendingResult.error(code, message, null);
            pendingResult = null;
        }
    }
}
