/*
 * Builds ViewPager pages for previewing media. Images go into a zoomable subsampling view and
 * videos show a center-cropped still loaded by Glide. Any other type gets an empty Space. The page
 * view itself serves as the key object that isViewFromObject checks by identity, and destroyItem
 * removes it again.
 */
package com.youdao.my_image_picker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.youdao.my_image_picker.media.ImageInfo;
import com.youdao.my_image_picker.media.MediaFile;
import com.youdao.my_image_picker.media.VideoInfo;

import java.util.List;

public class ImagePreviewAdapter extends PagerAdapter {

    private Context context;
    private List<MediaFile> imageList;

    /**
     * The list is kept by reference, and getCount reads its size on each call.
     */
    public ImagePreviewAdapter(Context context, List<MediaFile> imageList) {
        this.context = context;
        this.imageList = imageList;
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        MediaFile media = imageList.get(position);
        if (media instanceof ImageInfo) {
            ImageInfo mediaFile = (ImageInfo) media;
            SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Allows zooming up to ten times.
            imageView.setMaxScale(10.0f);
            ImageSource source = ImageSource.uri(mediaFile.getPath());
            // The stored width and height, truncated to int, are handed to the image source along
            // with the path.
            source.dimensions((int) mediaFile.getWidth(), (int) mediaFile.getHeight());
            imageView.setImage(source);
            container.addView(imageView);
            return imageView;
        } else if (media instanceof VideoInfo) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(context).load(media.getPath()).centerCrop().into(imageView);
            container.addView(imageView);
            return imageView;
        } else {
            // The placeholder is returned without being added to the container.
            return new Space(context);
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Subsampling views release their decoded image before the page is removed.
        if (object instanceof SubsamplingScaleImageView) {
            ((SubsamplingScaleImageView) object).recycle();
        }
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A page belongs to an object only when they are the same instance.
        return view == object;
    }
}
