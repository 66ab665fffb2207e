/*
 * Hosts the picker. It reads its options from the launching intent, gets storage read permission,
 * starts the load once through the activity-scoped AlbumDataViewModel, and swaps ImageListFragment
 * and AlbumListFragment in R.id.container, looking them up by simple class name. The selection
 * lives in MediaManager and is cleared when a picker starts fresh and when this activity finishes.
 * Results carry no extras: RESULT_OK when the user confirms from the grid or the preview,
 * RESULT_CANCELED on close.
 */
package com.youdao.my_image_picker.view;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import com.youdao.my_image_picker.MediaManager;
import com.youdao.my_image_picker.data.AlbumDataViewModel;
import com.youdao.u_course.R;
import com.youdao.u_course.view.base.BaseActivity;

public class ImagePickActivity extends BaseActivity {

    private static final String TAG = "ImagePickActivity";
    private static final int PERMISSION_REQUEST_CODE = 1111;
    public static final String ALL_MEDIA_FOLDER_NAME = "最近项目";
    /**
     * Shared with ImageListFragment, which starts the preview with this code so that the result
     * comes back here.
     */
    public static final int PREVIEW_REQUEST_CODE = 1314;
    // 最大选择数
    private int maxCount = 10;
    /**
     * loadMedia checks onlyImage first, so both flags true loads images only, and neither flag
     * loads both kinds.
     */
    private boolean onlyVideo = false;
    private boolean onlyImage = false;

    private TextView title;
    private TextView navigationBackText;
    private TextView imagePickerCancel;
    /**
     * Runs alpha from 1 to 0: start() fades the back and cancel texts out for the album list, and
     * reverse() fades them back in for the grid.
     */
    private ValueAnimator topBarAnimator;
    private AlbumDataViewModel albumDataViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pick);
        initData(savedInstanceState);
        initView();
    }

    private void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        onlyVideo = intent.getBooleanExtra("onlyVideo", false);
        onlyImage = intent.getBooleanExtra("onlyImage", false);
        // Read from the "max" extra with 10 as the default, and passed to every ImageListFragment
        // created here.
        maxCount = intent.getIntExtra("max", 10);
        // MediaManager's selection outlives this activity, so it is cleared when a new picker
        // starts (not when a rotation recreates it) and again in onDestroy once it finishes.
        if (savedInstanceState == null) {
            MediaManager.getInstance().clearSelectMediaList();
        }
    }

    private void initView() {

        title = findViewById(R.id.image_picker_title);
        navigationBackText = findViewById(R.id.image_picker_navigation_back);
        imagePickerCancel = findViewById(R.id.image_picker_cancel);

        // If permission is already held, the load starts now; otherwise it starts from
        // onRequestPermissionsResult when permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadMedia();
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE);
        }

        // The grid is put in the container whether or not permission is held, in place of any
        // fragment restored there. It fills whenever the ViewModel delivers folders.
        showImageList();

        topBarAnimator = ValueAnimator.ofFloat(1f, 0f);
        topBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                navigationBackText.setAlpha(alpha);
                imagePickerCancel.setAlpha(alpha);
                // A forward run ends on exactly 0 and hides both views. Any other value, such as
                // the first frame of reverse, makes them visible again.
                if (alpha == 0) {
                    navigationBackText.setVisibility(View.GONE);
                    imagePickerCancel.setVisibility(View.GONE);
                } else {
                    if (navigationBackText.getVisibility() == View.GONE) {
                        navigationBackText.setVisibility(View.VISIBLE);
                    }
                    if (imagePickerCancel.getVisibility() == View.GONE) {

                        imagePickerCancel.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
    }

    /**
     * 显示所有图片
     */
    private void showImageList() {
        ImageListFragment imageListFragment = new ImageListFragment();
        imageListFragment.setMaxCount(maxCount);
        // commitAllowingStateLoss lets the swap go ahead even after state has been saved, but then
        // the change does not survive a restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, imageListFragment, imageListFragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * 加载媒体文件
     */
    public void loadMedia() {
        // Guards against a second load from this instance, since both initView and the permission
        // callback lead here.
        if (albumDataViewModel == null) {
            AlbumDataViewModel.LoadMediaFiles loadMediaFiles;
            if (onlyImage) {
                loadMediaFiles = AlbumDataViewModel.LoadMediaFiles.Image;
            } else if (onlyVideo) {
                loadMediaFiles = AlbumDataViewModel.LoadMediaFiles.Video;
            } else {
                loadMediaFiles = AlbumDataViewModel.LoadMediaFiles.ImageAndVideo;
            }
            albumDataViewModel = new ViewModelProvider(ImagePickActivity.this)
                    .get(AlbumDataViewModel.class);
            albumDataViewModel.loadMediaData(loadMediaFiles);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped for a configuration change, so a rotation keeps the selection.
        if (isFinishing()) {
            MediaManager.getInstance().clearSelectMediaList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; on denial nothing loads and the grid stays empty.
        if (PERMISSION_REQUEST_CODE == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadMedia();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed preview closes the picker with the same result as the grid's use button.
        if (requestCode == PREVIEW_REQUEST_CODE && resultCode == RESULT_OK) {
            resultSelectedImages();
        }
    }

    private void resultSelectedImages() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onCloseClick(View view) {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The replace transactions in this class are not added to the back stack, so Back does not
        // switch between the grid and the album list.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    public void goImageList(int position) {
        // Skipped when the grid is already shown. The index is set before the fragment is
        // attached, so its observer opens that folder, and reverse() fades the top-bar texts back
        // in.
        if (getSupportFragmentManager().findFragmentByTag(ImageListFragment.class.getSimpleName()) == null) {
            ImageListFragment imageListFragment = new ImageListFragment();
            imageListFragment.setMaxCount(maxCount);
            imageListFragment.setSelectedFolderIndex(position);

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out)
                    .replace(R.id.container, imageListFragment, imageListFragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();

            topBarAnimator.reverse();
        }
    }

    // 跳转相册列表
    public void goAlbum(View v) {
        // When the album list is already showing, the same action cancels the picker. Otherwise
        // the list replaces the grid, and the grid later sets its folder's name as the title
        // again.
        if (getSupportFragmentManager().findFragmentByTag(AlbumListFragment.class.getSimpleName()) == null) {
            AlbumListFragment albumListFragment = new AlbumListFragment();

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out)
                    .replace(R.id.container, albumListFragment, albumListFragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();

            title.setText("相册");
            topBarAnimator.start();
        } else {
            onCloseClick(v);
        }
    }

    /**
     * An overload taking String, separate from Activity.setTitle(CharSequence); ImageListFragment
     * calls it with folder names.
     */
    public void setTitle(String title) {
        this.title.setText(title);
    }
}
