package com.youdao.my_image_picker.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 网格列表的间距
 */
public class MyItemDecoration extends RecyclerView.ItemDecoration {
    private int space; // 分割线高度
    private Paint mPaint; // 画笔
    private int color; // 分割线颜色

    /**
     * The default spacing is 1 pixel, with color 0.
     */
    public MyItemDecoration() {
        this(1);
    }

    public MyItemDecoration(int space) {
        this(space, 0);
    }

    public MyItemDecoration(int space, int color) {
        this.space = space;
        this.color = color;
        initPaint();
    }

    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(space);
    }

    /**
     * Each item gets full space on top and on its outer edge, half on inner edges, and none at the
     * bottom. With space 10 and 3 columns: left 10/5, middle 5/5, right 5/10, so neighbours sit 10
     * apart. With one column, only the first-column branch runs, with full space on both edges.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any manager other than GridLayoutManager throws ClassCastException here.
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        int totalCount = parent.getChildCount();
        int spanCount = layoutManager.getSpanCount(); // 列数
        // 边距离平分
        int half = space / 2;
        // NO_POSITION (-1) gives column -1, which takes the middle-column offsets.
        int position = parent.getChildAdapterPosition(view);
        if (position < spanCount) {
            // 第一行
            int column = position % spanCount;
            if (column == 0) {
                // 第一列
                outRect.set(space, space, spanCount == 1 ? space : half, 0);
            } else if (column == spanCount - 1) {
                // 显示最后一列
                outRect.set(half, space, space, 0);
            } else {
                // 中间列
                outRect.set(half, space, half, 0);
            }
        } else {
            int column = position % spanCount;
            // 每行的第几列(总列数是spanCount)
            if (column == 0) {
                // 第一列
                outRect.set(space, space, spanCount == 1 ? space : half, 0);
            } else if (column == spanCount - 1) {
                // 显示最后一列
                outRect.set(half, space, space, 0);
            } else {
                // 中间列
                outRect.set(half, space, half, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }
}
