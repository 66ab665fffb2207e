/*
 * Drives the image picker plug-in end to end under Robolectric. setUp fills a media store with
 * files and starts MainActivity, and Dart calls go through the host's DartExecutor on CHANNEL. The
 * picker activity is built by hand from the intent the host was asked to start. Its grid is
 * awaited while the media load posts back to the main looper, and its result is handed back to the
 * host so the plug-in answers the DartSide. Helpers are meant to run in order: choose, then row or
 * check, then a use or cancel click, then returnResult. MediaManager is a process-wide instance
 * holding the selection, so tearDown releases it after every test.
 */
package com.youdao.my_image_picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.youdao.my_image_picker.data.AlbumDataViewModel;
import com.youdao.my_image_picker.view.ImagePickActivity;
import com.youdao.my_image_picker.view.ImagePreviewActivity;
import com.youdao.u_course.R;
import com.youdao.u_course.plugin.DartSide;

import com.youdao.u_course.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class FlutterImagePickerPluginTest {
    /**
     * Must match the channel name the plug-in registers, or invokeMethod reaches no handler and no
     * DartSide is ever answered.
     */
    private static final String CHANNEL = "youdao/plugin/flutterimagepicker";
    private FlutterFragmentActivity host;
    private DartExecutor dart;
    /**
     * Taken times 3000, 2000 and 1000 put the readable images in the newest-first order a, b, c.
     * The video lives only in the video table.
     */
    private Uri a, b, c, video;

    @Before
    public void setUp() throws Exception {
        // Registered first, because every add below inserts through the ContentResolver under the
        // MediaStore authority.
        TestMediaStore.register();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        a = TestMediaStore.add(images, "Camera", "a.jpg", "image/jpeg", 3000, 0, true);
        b = TestMediaStore.add(images, "Camera", "b.jpg", "image/jpeg", 2000, 0, true);
        c = TestMediaStore.add(images, "Screenshots", "c.png", "image/png", 1000, 0, true);
        // Newest row of all at 5000, but its file is never written, so the grid must drop it while
        // still listing a, b and c.
        TestMediaStore.add(images, "Camera", "gone.jpg", "image/jpeg", 5000, 0, false);
        video = TestMediaStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies", "v.mp4", "video/mp4", 4000, 75000, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() runs the full create-to-resume lifecycle, so the host's engine and the plug-in
        // on it are attached before any Dart call.
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = host.getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() {
        // Without this, picks from one test would still be selected in the next.
        MediaManager.getInstance().release();
    }

    /** Dart calls method {max}; the picker it opens is started and its grid loaded. */
    private ImagePickActivity choose(String method, int max, DartSide answer) throws Exception {
        // The arguments are the single map {"max": max}. Robolectric records the
        // startActivityForResult instead of launching it, so the picker is built from the recorded
        // intent.
        dart.invokeMethod(CHANNEL, method, Collections.singletonMap("max", max), answer);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ImagePickActivity picker = Robolectric.buildActivity(ImagePickActivity.class, intent).setup().get();
        awaitRows(picker, R.id.image_recycler_view);
        return picker;
    }

    /** The media load runs on a thread of its own and posts to the main looper. */
    private static void awaitRows(Activity activity, int listId) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            // Runs what the load thread posted, so the adapter gets its data and lays out rows.
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = activity.findViewById(listId);
            // getChildCount counts laid-out row views rather than adapter items, so this waits
            // until the list actually shows rows.
            if (list != null && list.getChildCount() > 0) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no rows loaded");
    }

    /** A newer image arrives and the picker's folders load again while listId shows. */
    private static void reloadWithNewerImage(ImagePickActivity picker, String bucket, int listId, int rows) throws Exception {
        // Taken at 6000, d becomes the newest file, sorts first and pushes every older row down by
        // one.
        TestMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bucket, "d.jpg", "image/jpeg", 6000, 0, true);
        // Uses the picker's own ViewModelProvider, so the reload feeds the very lists on screen
        // instead of a separate model.
        new ViewModelProvider(picker).get(AlbumDataViewModel.class).loadMediaData(AlbumDataViewModel.LoadMediaFiles.Image);
        RecyclerView list = picker.findViewById(listId);
        // Stops as soon as the count matches or after 500 rounds. The assert after the loop
        // reports a count that never arrived.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() != rows; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    private static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition only finds rows that are laid out, so callers use
        // positions near the top of the list.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void check(Activity picker, int position) {
        // Clicks the row's check box, which toggles the selection. A click on the row itself opens
        // the preview instead.
        row(picker, R.id.image_recycler_view, position).findViewById(R.id.item_check_box).performClick();
    }

    /** The picker's result reaches the host, whose plug-in answers Dart. */
    private void returnResult(Activity picker) {
        // Lets the finish posted by the use or cancel click run before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        // The request intent is the one the host started, so the shadow matches this result to the
        // plug-in's request.
        shadowOf(host).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void chooseImagesAnswersTheCheckedImagesInPickOrder() throws Exception {
        DartSide answer = new DartSide();
        ImagePickActivity picker = choose("chooseImages", 2, answer);
        RecyclerView grid = picker.findViewById(R.id.image_recycler_view);
        assertEquals(ImagePickActivity.ALL_MEDIA_FOLDER_NAME, ((TextView) picker.findViewById(R.id.image_picker_title)).getText());
        // All readable images, newest first; the row of a file that is not on disk is left out.
        assertEquals(3, grid.getAdapter().getItemCount());

        // Picks b, then a, then c. With max 2 the third pick is refused with a toast, and the
        // answer keeps pick order: b before a.
        check(picker, 1);
        check(picker, 0);
        check(picker, 2);
        assertEquals("你最多只能选择2个图片", ShadowToast.getTextOfLatestToast());
        TextView use = picker.findViewById(R.id.image_picker_use);
        assertEquals("使用(2)", use.getText());
        use.performClick();
        returnResult(picker);

        List<Map<String, Object>> picked = (List<Map<String, Object>>) answer.value;
        assertEquals(2, picked.size());
        Map<String, Object> first = picked.get(0);
        assertEquals(b.toString(), first.get("uri"));
        assertEquals(a.toString(), picked.get(1).get("uri"));
        assertTrue(((String) first.get("path")).endsWith("Camera/b.jpg"));
        assertEquals("image/jpeg", first.get("mime"));
        assertEquals("Camera", first.get("folderName"));
        // Both files are in Camera, and TestMediaStore derives bucket_id from the parent
        // directory's path, so their folder ids match.
        assertEquals(picked.get(1).get("folderId"), first.get("folderId"));
        // b's datetaken of 2000, answered as a long.
        assertEquals(2000L, first.get("dateToken"));
        assertEquals(false, first.get("isVideo"));
    }

    @Test
    public void albumListSwitchesTheGridToAnotherFolder() throws Exception {
        ImagePickActivity picker = choose("chooseImages", 2, new DartSide());
        // In this picker the back button opens the folder list rather than closing the screen.
        picker.findViewById(R.id.image_picker_navigation_back).performClick();
        awaitRows(picker, R.id.album_recycler_view);
        // The all-media folder, then the folders by their newest file.
        TextView name = row(picker, R.id.album_recycler_view, 2).findViewById(R.id.popup_item_name);
        assertEquals("Screenshots", name.getText());
        assertEquals("2", ((TextView) row(picker, R.id.album_recycler_view, 1).findViewById(R.id.popup_item_image_count)).getText());

        // Choosing Screenshots leaves only c in the grid and renames the title.
        row(picker, R.id.album_recycler_view, 2).performClick();
        awaitRows(picker, R.id.image_recycler_view);
        RecyclerView grid = picker.findViewById(R.id.image_recycler_view);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Screenshots", ((TextView) picker.findViewById(R.id.image_picker_title)).getText());
    }

    @Test
    public void rowsMovedByAReloadCheckAndOpenTheirOwnFile() throws Exception {
        ImagePickActivity picker = choose("chooseImages", 3, new DartSide());
        // A new Camera image makes the order d, a, b, c: four rows.
        reloadWithNewerImage(picker, "Camera", R.id.image_recycler_view, 4);
        // c moved from row 2 to row 3 without being bound again.
        check(picker, 3);
        // The click must act on the row's current position (3 → c), not on the position the holder
        // was bound at.
        assertEquals(c, MediaManager.getInstance().getSelectedMediaList().get(0).getUri());
        // The index text shows the pick order; c is the first pick.
        assertEquals("1", ((TextView) row(picker, R.id.image_recycler_view, 3).findViewById(R.id.item_index_text)).getText());
        row(picker, R.id.image_recycler_view, 3).performClick();
        // The row click opens the preview with that row's current position as "index".
        assertEquals(3, shadowOf(picker).getNextStartedActivityForResult().intent.getIntExtra("index", -1));
    }

    @Test
    public void albumRowMovedByAReloadOpensItsOwnFolder() throws Exception {
        ImagePickActivity picker = choose("chooseImages", 2, new DartSide());
        picker.findViewById(R.id.image_picker_navigation_back).performClick();
        awaitRows(picker, R.id.album_recycler_view);
        // The new folder comes second, so Screenshots moves from row 2 to row 3.
        reloadWithNewerImage(picker, "Downloads", R.id.album_recycler_view, 4);
        // Screenshots is now at row 3. The click must open it even though this holder was bound
        // while at row 2.
        row(picker, R.id.album_recycler_view, 3).performClick();
        awaitRows(picker, R.id.image_recycler_view);
        assertEquals("Screenshots", ((TextView) picker.findViewById(R.id.image_picker_title)).getText());
    }

    @Test
    public void rotationKeepsOneGridAndTheCheckedFiles() throws Exception {
        DartSide answer = new DartSide();
        dart.invokeMethod(CHANNEL, "chooseImages", Collections.singletonMap("max", 2), answer);
        // The controller is kept so the same picker can be recreated as on a configuration change.
        ActivityController<ImagePickActivity> controller = Robolectric.buildActivity(ImagePickActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup();
        awaitRows(controller.get(), R.id.image_recycler_view);
        check(controller.get(), 1);
        // recreate() destroys the picker and builds a new one from the same intent. The pick of b
        // made before must survive.
        ImagePickActivity picker = controller.recreate().get();
        awaitRows(picker, R.id.image_recycler_view);
        // Exactly one child means the recreated picker did not add a second grid on top of the
        // restored one.
        assertEquals(1, ((ViewGroup) picker.findViewById(R.id.container)).getChildCount());
        picker.findViewById(R.id.image_picker_use).performClick();
        returnResult(picker);
        assertEquals(b.toString(), ((List<Map<String, Object>>) answer.value).get(0).get("uri"));
    }

    @Test
    public void previewTogglesTheSelection() throws Exception {
        DartSide answer = new DartSide();
        ImagePickActivity picker = choose("chooseImages", 2, answer);
        // A click on row 2 (c) opens the preview. Its title "3/3" is the one-based position out of
        // three files.
        row(picker, R.id.image_recycler_view, 2).performClick();
        Intent intent = shadowOf(picker).getNextStartedActivityForResult().intent;
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        assertEquals("3/3", ((TextView) preview.findViewById(R.id.preview_title)).getText());
        View checkBox = preview.findViewById(R.id.item_check_box);
        TextView use = preview.findViewById(R.id.image_picker_use);

        // Three toggles: check (use shows one pick), uncheck (no count, use disabled), then check
        // again before use.
        checkBox.performClick();
        assertEquals("使用(1)", use.getText());
        checkBox.performClick();
        assertEquals("使用", use.getText());
        assertFalse(use.isEnabled());
        checkBox.performClick();
        use.performClick();
        // The preview's result goes to the picker the way the picker's own result goes to the
        // host.
        shadowOf(picker).receiveResult(intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        returnResult(picker);

        List<Map<String, Object>> picked = (List<Map<String, Object>>) answer.value;
        assertEquals(1, picked.size());
        assertEquals(c.toString(), picked.get(0).get("uri"));
    }

    @Test
    public void chooseVideosAnswersMapsWithADuration() throws Exception {
        DartSide answer = new DartSide();
        ImagePickActivity picker = choose("chooseVideos", 1, answer);
        assertEquals(1, ((RecyclerView) picker.findViewById(R.id.image_recycler_view)).getAdapter().getItemCount());
        // The 75000 ms duration is 75 s, shown as minutes:seconds, so 1:15.
        assertEquals("1:15", ((TextView) row(picker, R.id.image_recycler_view, 0).findViewById(R.id.item_duration_text)).getText());
        check(picker, 0);
        picker.findViewById(R.id.image_picker_use).performClick();
        returnResult(picker);

        Map<String, Object> picked = ((List<Map<String, Object>>) answer.value).get(0);
        assertEquals(video.toString(), picked.get("uri"));
        assertEquals(true, picked.get("isVideo"));
        // The duration comes back in milliseconds as a long, unlike the image maps above.
        assertEquals(75000L, picked.get("duration"));
    }

    @Test
    public void oneChooseCallAtATimeAndCloseAnswersNull() throws Exception {
        DartSide first = new DartSide();
        // With images and videos together, the three readable images plus the video make four
        // rows.
        ImagePickActivity picker = choose("chooseImagesAndVideos", 9, first);
        // Images and videos together.
        assertEquals(4, ((RecyclerView) picker.findViewById(R.id.image_recycler_view)).getAdapter().getItemCount());
        DartSide second = new DartSide();
        // A second call while the first is open is refused with this error code, and the first
        // stays open.
        dart.invokeMethod(CHANNEL, "chooseImages", Collections.singletonMap("max", 1), second);
        assertEquals("pendingResult not null", second.errorCode);
        assertFalse(first.answered);

        // Cancel finishes the picker, and the first call is answered with success(null).
        picker.findViewById(R.id.image_picker_cancel).performClick();
        returnResult(picker);
        assertTrue(first.answered);
        assertNull(first.value);
        DartSide third = new DartSide();
        // Once the pending call is answered, a new call opens a picker again. It stays unanswered
        // because nothing has been picked.
        choose("chooseImages", 1, third);
        assertFalse(third.answered);
    }

    @Test
    public void withoutAnActivityChooseAnswersAnError() {
        // This engine has no activity attached, so the plug-in answers the error at once, with no
        // looper idling needed.
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new FlutterImagePickerPlugin());
        DartSide answer = new DartSide();
        engine.getDartExecutor().invokeMethod(CHANNEL, "chooseVideos", Collections.singletonMap("max", 1), answer);
        assertEquals("no activity", answer.errorCode);
    }
}
