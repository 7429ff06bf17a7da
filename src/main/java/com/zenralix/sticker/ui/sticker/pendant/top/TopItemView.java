/*
 * A FrameLayout holding a four-column RecyclerView grid of emoticon images. bindView copies the
 * list into ItemAdapter, whose bind step sizes each cell from the height recorded in onSizeChanged
 * and loads the image as a bitmap through Glide. A tap broadcasts the suspended action with the
 * tapped EmoticonInfo. A long press opens a PopupWindow with an animated preview and an arrow
 * placed beside the cell, and the touch listener closes it when the press ends.
 */
package com.zenralix.sticker.ui.sticker.pendant.top;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.zenralix.sticker.R;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.widgets.RectangleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于ViewPager的Item上
 * 绑定列表数据
 */
public class TopItemView extends FrameLayout {

    private ItemAdapter itemAdapter;
    private RecyclerView recyclerView;
    /**
     * RecyclerView height in pixels, set in onSizeChanged; it is 0 before the first size change,
     * so cells bound earlier get 0 width and height.
     */
    private int measuredHeight;

    public TopItemView(Context context) {
        super(context);
        init();
    }

    private void init() {
        Context contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.TranslucentActivityTheme);
        LayoutInflater.from(contextThemeWrapper).inflate(R.layout.item_emoticon, this, true);

        recyclerView = (RecyclerView) findViewById(R.id.item_emoticon_recycler);

        // Four columns per row.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 4);
        itemAdapter = new ItemAdapter();
        recyclerView.setAdapter(itemAdapter);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The RecyclerView child has been measured by the time this frame's size changes, so its
        // height can be read here.
        super.onSizeChanged(w, h, oldw, oldh);
        // 通过当前控件的高度给每个item设置好宽高
        measuredHeight = recyclerView.getMeasuredHeight();
    }

    /**
     * Copies beans into the adapter's own list, so beans must be non-null and later changes to it
     * are not seen.
     */
    public void bindView(List<EmoticonInfo> beans) {
        itemAdapter.setItems(beans);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        RectangleImageView image;
        FrameLayout container;
        PopupWindow popupWindow;

        String imageUrl;

        public ItemViewHolder(View itemView) {
            super(itemView);
            image = (RectangleImageView) itemView.findViewById(R.id.item_emoticon_list_image);
            container = (FrameLayout) itemView.findViewById(R.id.item_emoticon_list_container);
            // A tap broadcasts the suspended action carrying this holder's EmoticonInfo as
            // share_bean.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent statusChangedIntent = new Intent("com.zenralix.sticker.action.suspended");
                    // Looks up by layout position at click time.
                    statusChangedIntent.putExtra("share_bean", itemAdapter.getItems().get(getLayoutPosition()));
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(statusChangedIntent);
                }
            });
            itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    //show popup
                    showPopup(view);
                    // Returning true consumes the long press, so onClick is not also fired when
                    // the finger lifts.
                    return true;
                }
            });
            // Dismisses the preview when the finger lifts or the gesture is cancelled, so it stays
            // up only during the press; returning false leaves click and long-click handling to
            // the view.
            itemView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (popupWindow != null && popupWindow.isShowing()) {
                                popupWindow.dismiss();
                            }
                            break;
                    }
                    return false;
                }
            });
        }

        /**
         * The constants, converted to pixels, are a 160dp popup height, a 30dp arrow margin, a
         * 100dp offset and a 120dp assumed popup width used only for the fit test.
         */
        private void showPopup(View view) {
            final View content = LayoutInflater.from(getContext()).inflate(R.layout.list_emoticon_popup_list, null);
            final ImageView popImage = (ImageView) content.findViewById(R.id.emoticon_popup_list_image);
            final ImageView imageArrow = (ImageView) content.findViewById(R.id.emoticon_popup_list_image_arrow);
            int popHeight = DensityUtils.dpToPx(getContext(), 160);
            int arrowTopMargin = DensityUtils.dpToPx(getContext(), 30);
            int offsetY = DensityUtils.dpToPx(getContext(), 100);
            int constPopWidth = DensityUtils.dpToPx(getContext(), 120);
            //图片的定位
            int[] imgLocation = new int[2];
            view.getLocationOnScreen(imgLocation);
            int imageWidth = view.getWidth();

            int x = imgLocation[0];
            // x is the cell's left edge and y its vertical centre, both in screen pixels.
            int y = imgLocation[1] + view.getHeight() / 2;

            // 加载并设置Popup的View内容
            Glide.with(getContext()).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    // SOURCE disk caching keeps the original file, and start() runs the drawable's
                    // animation so an animated emoticon plays in the preview.
                    popImage.setBackgroundColor(0xffffffff);
                    popImage.setImageDrawable(resource);
                    resource.start();
                }
            });

            // 设置PopupWindow
            final int popWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            final int popHeightInPx = ViewGroup.LayoutParams.WRAP_CONTENT;
            int gravity;
            // Wrap-content in both directions and focusable; the real width is unknown here, which
            // is why the fixed 120dp width is used to test the fit.
            final PopupWindow popupWindow = new PopupWindow(content, popWidth, popHeightInPx, true);

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            final DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            int screenWidth = outMetrics.widthPixels;
            int clickToRightMargin = DensityUtils.dpToPx(getContext(), 10);
            // At density 3 on a 1080 px screen, a 180 px cell at x 900 gives 180+900+360=1440, at
            // least 1080, so the popup is anchored from the right edge.
            if (imageWidth + x + constPopWidth >= screenWidth) {
                // With END gravity x counts from the right screen edge, so 1080-900-30=150 puts
                // the popup's right edge at 930, 10dp right of the cell's left edge.
                x = screenWidth - x - clickToRightMargin;
                gravity = Gravity.TOP | Gravity.END;
                imageArrow.setImageDrawable(getResources().getDrawable(R.drawable.btn_expressionpop_window_arrow_right));
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageArrow.getLayoutParams();
                params.gravity = Gravity.TOP | Gravity.END;
                // A cell whose centre is within half the popup height (80dp) of the screen top
                // gets the 30dp arrow margin; any other cell gets 100dp, and y moves up by the
                // same amount.
                if (popHeight / 2 > y) {
                    params.topMargin = arrowTopMargin;
                    y = y - arrowTopMargin;
                } else {
                    params.topMargin = offsetY;
                    y = y - offsetY;
                }
                imageArrow.setLayoutParams(params);

            } else {
                // With START gravity the popup's left edge lands 10dp left of the cell's right
                // edge: at density 3, a 180 px cell at x 0 gives 180+0-30=150.
                x = view.getWidth() + x - clickToRightMargin;
                gravity = Gravity.TOP | Gravity.START;
                imageArrow.setImageDrawable(getResources().getDrawable(R.drawable.btn_expressionpop_window_arrow_left));
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageArrow.getLayoutParams();
                params.gravity = Gravity.TOP | Gravity.START;
                if (popHeight / 2 > y) {
                    params.topMargin = arrowTopMargin;
                    y = y - arrowTopMargin;
                } else {
                    params.topMargin = offsetY;
                    y = y - offsetY;
                }
                imageArrow.setLayoutParams(params);
            }
            // In both branches the arrow's top ends 30dp above the cell's centre: at density 3
            // with centre 600, y becomes 600-300-90=210 and the 300 px margin puts the arrow at
            // 510.
            y = y - arrowTopMargin;
            imageArrow.setVisibility(VISIBLE);

            // 显示窗口
            popupWindow.showAtLocation(view, gravity, x, y);
            // Stored so the touch listener can dismiss this popup when the press ends.
            this.popupWindow = popupWindow;
        }
    }


    // 表情RecyclerView的adapter
    class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private List<EmoticonInfo> items = new ArrayList<EmoticonInfo>();

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(
                    LayoutInflater.from(getContext()).inflate(R.layout.list_emoticon_recycler, parent, false));
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            // Clears a recycled holder's previous bitmap so an old emoticon does not show while
            // the new one loads.
            holder.image.setImageBitmap(null);
            ViewGroup.LayoutParams params = holder.container.getLayoutParams();
            // Cells are square at half the RecyclerView height; a height of 400 px gives 200 x 200
            // cells.
            params.width = measuredHeight / 2;
            params.height = measuredHeight / 2;
            holder.container.setLayoutParams(params);
            // Kept for showPopup, which loads this URL again for the preview.
            holder.imageUrl = items.get(position).getRelUrl();
            Glide.with(getContext()).load(items.get(position).getRelUrl())
                    .asBitmap().dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            holder.image.setBackgroundColor(0xffffffff);
                            holder.image.setBitmap(resource);
                        }
                    });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Returns the adapter's live list, which the click listener indexes by layout position.
         */
        public List<EmoticonInfo> getItems() {
            return items;
        }

        public void setItems(List<EmoticonInfo> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }
}
