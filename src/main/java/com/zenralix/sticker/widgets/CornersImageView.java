/*
 * Image view that shows bitmaps with rounded corners and draws a border drawable over them. On API
 * 21 and later it clips the whole view to a 6dp rounded outline, which is installed whenever the
 * size changes. Below that it wraps the bitmap in a drawable rounded to 10dp instead.
 */
package com.zenralix.sticker.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.zenralix.sticker.R;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import com.zenralix.sticker.utility.DensityUtils;

public class CornersImageView extends ImageView {

    public CornersImageView(Context context) {
        this(context, null);
    }

    public CornersImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornersImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * On 21 and later the clipping relies on onSizeChanged having installed the outline provider,
     * which happens only once the view has a nonzero size.
     */
    public void setBitmap(Bitmap bitmap) {
        if(Build.VERSION.SDK_INT>=21) {
            setClipToOutline(true);
            setImageBitmap(bitmap);
        }else {
            setBitmapPreLollipop(bitmap);
        }
    }

    private void setBitmapPreLollipop(Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // Bounds match the bitmap's own pixel size.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.setCornerRadius(DensityUtils.dpToPx(getContext(), 10.0F));
        // Not circular, so the corner radius above holds as on newer versions.
        drawable.setCircular(false);
        setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the image so the border sits on top; it is loaded on every draw and
        // stretched over the full view.
        Drawable border = ContextCompat.getDrawable(getContext(), R.drawable.bg_corners);
        border.setBounds(0, 0, getWidth(), getHeight());
        border.draw(canvas);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped, so no outline is installed before the first real layout.
        if (Build.VERSION.SDK_INT >= 21 && w > 0 && h > 0)
            setOutlineProvider(new RoundOutlineProvider(w, h));
    }

    @TargetApi(21)
    public class RoundOutlineProvider extends ViewOutlineProvider {

        private final int width;
        private final int height;

        public RoundOutlineProvider(int width, int height) {
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("size needs to be > 0. Actually was " + width + "x" + height);
            }
            // The check lets a size of 0 through despite its message.
            this.width = width;
            this.height = height;
        }

        @Override
        public final void getOutline(View view, Outline outline) {
            // The whole view with 6dp corners; a 100x80 view is clipped to 100x80.
            final Rect frame = new Rect(0, 0, width, height);
            outline.setRoundRect(frame, DensityUtils.dpToPx(getContext(), 6.0F));
        }
    }
}
