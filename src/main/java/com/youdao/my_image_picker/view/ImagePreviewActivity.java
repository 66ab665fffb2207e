/*
 * Full-screen pager for previewing images and ticking which ones are picked. initData must run
 * before initView, which builds the pager from previewImages. selectedPage, kept up to date by
 * onPageSelected, decides which file each tick acts on; every toggle edits the shared selection
 * and redraws the use button's count from MediaManager.
 */
package com.youdao.my_image_picker.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.youdao.my_image_picker.MediaManager;
import com.youdao.my_image_picker.adapter.ImagePreviewAdapter;
import com.youdao.my_image_picker.media.MediaFile;
import com.youdao.u_course.R;
import com.youdao.u_course.view.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through either the list from getTempPreviewMediaFiles (all mode) or a copy of the
 * current selection. Ticking or unticking edits MediaManager's selection list directly.
 */
public class ImagePreviewActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "ImagePreviewActivity";
    /**
     * 是否全部预览
     */
    public static final String IS_ALL_IMAGE = "is_all";

    /**
     * Fixed when the screen opens; in selection mode it is a separate list, so unticking a file
     * keeps its page in the pager.
     */
    private List<MediaFile> previewImages = new ArrayList<>();
    private ImagePreviewAdapter adapter;
    private View checkBox;
    private ViewPager viewPager;
    private Button useButton;
    private TextView title;
    /**
     * Upper bound on the selection size, overridden by the "maxCount" extra; the tick handler
     * refuses to add once the selection holds this many.
     */
    private int maxCount = 10;
    /**
     * Index into previewImages of the page shown; starts from the "index" extra only in all mode,
     * otherwise 0.
     */
    private int selectedPage = 0;
    private ArrayList<MediaFile> selectedMediaList;
    private boolean isAllImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image);
        initData();
        initView();
    }

    private void initData() {
        Intent intent = getIntent();
        maxCount = intent.getIntExtra("maxCount", 10);
        selectedMediaList = MediaManager.getInstance().getSelectedMediaList();
        isAllImages = intent.getBooleanExtra(IS_ALL_IMAGE, false);
        if (isAllImages) {   // 如果是全部预览
            selectedPage = intent.getIntExtra("index", 0);
            List<MediaFile> tempFiles = MediaManager.getInstance().getTempPreviewMediaFiles();
            previewImages.addAll(tempFiles);
        } else { // 当前已经选择的图片预览
            previewImages.addAll(selectedMediaList);
        }
    }

    private void initView() {
        checkBox = findViewById(R.id.item_check_box);
        viewPager = findViewById(R.id.preview_view_pager);
        title = findViewById(R.id.preview_title);
        useButton = findViewById(R.id.image_picker_use);

        Log.d(TAG, "preview count: " + previewImages.size());
        // With nothing to preview, the pager, tick listener and title are left unset.
        if (previewImages.isEmpty()) {
            return;
        }
        // Title shows "1/N" even when opening on a later page; setCurrentItem below changes the
        // page and onPageSelected then rewrites it, e.g. index 4 of 9 ends as "5/9".
        title.setText(String.format("%d/%d", 1, previewImages.size()));

        setCheckBoxStatus(selectedMediaList.contains(previewImages.get(selectedPage)));


        adapter = new ImagePreviewAdapter(this, previewImages);
        viewPager.setAdapter(adapter);
        // Listener is added before setCurrentItem so a jump to a non-zero start page updates
        // selectedPage, tick state and title.
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(selectedPage);
        checkBox.setOnClickListener(v -> {
            boolean contains = selectedMediaList.contains(previewImages.get(selectedPage));
            if (contains) {
                selectedMediaList.remove(previewImages.get(selectedPage));
            } else {
                // Adding is blocked once the cap is reached: with maxCount 10 and ten picked, an
                // eleventh tap shows the toast and returns before the tick or button changes.
                if (selectedMediaList.size() >= maxCount) {
                    Toast.makeText(this, String.format("你最多只能选择%d个图片", maxCount), Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedMediaList.add(previewImages.get(selectedPage));
            }
            // contains was read before the edit, so its negation is the new state.
            setCheckBoxStatus(!contains);
            setUseButtonText();
        });
        setCheckBoxStatus(selectedMediaList.contains(previewImages.get(selectedPage)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initView never sets the button text, so it is first drawn here and reflects picks made
        // before this screen opened.
        setUseButtonText();
    }

    /**
     * Reads the manager's list rather than the field; three picks give "使用(3)" enabled, none gives
     * "使用" disabled.
     */
    private void setUseButtonText() {
        List<MediaFile> selectedFiles = MediaManager.getInstance().getSelectedMediaList();
        StringBuilder builder = new StringBuilder();
        builder.append("使用");
        if (!selectedFiles.isEmpty()) {
            builder.append("(" + selectedFiles.size() + ")");
        }
        useButton.setEnabled(!selectedFiles.isEmpty());
        useButton.setText(builder.toString());
    }

    private void setCheckBoxStatus(boolean status) {
        if (status) {
            checkBox.setBackground(getResources().getDrawable(R.drawable.preview_selected));
        } else {
            checkBox.setBackground(getResources().getDrawable(R.drawable.preview_no_selected));
        }
    }

    public void useImages(View view) {
        // The result intent carries no extras; the picks are whatever is left in MediaManager's
        // selection.
        setResult(RESULT_OK, new Intent());
        finish();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }


    @Override
    public void onPageSelected(int position) {
        selectedPage = position;
        setCheckBoxStatus(selectedMediaList.contains(previewImages.get(position)));
        Log.d(TAG, "preview uri: " + previewImages.get(position).getUri());
        title.setText(String.format("%d/%d", position + 1, previewImages.size()));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        selectedMediaList = null;
    }

    public void onCloseClick(View view) {
        finish();
    }
}
