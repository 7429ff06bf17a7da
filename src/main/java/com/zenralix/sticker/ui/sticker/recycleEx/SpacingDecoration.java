package com.zenralix.sticker.ui.sticker.recycleEx;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenralix.sticker.utility.DensityUtils;

/**
 * Leaves a 1 dp gap on every side of each cell, so neighbouring cells are 2 dp apart.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingDecoration(Context context) {
        spacing = DensityUtils.dpToPx(context, 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
