/*
 * Shows a bitmap clipped to a circle, with no border and no touch handling. From Lollipop it turns
 * on outline clipping and relies on an oval outline rebuilt in onSizeChanged; before that it wraps
 * the bitmap in a circular RoundedBitmapDrawable.
 */
package com.zenralix.sticker.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

public class RoundImageViewNoBorder extends ImageView {

    public RoundImageViewNoBorder(Context context) {
        this(context, null);
    }

    public RoundImageViewNoBorder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageViewNoBorder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBitmap(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setClipToOutline(true);
            setImageBitmap(bitmap);
        } else {
            setBitmapPreLollipop(bitmap);
        }
    }

    private void setBitmapPreLollipop(Bitmap bitmap) {
        RoundedBitmapDrawable roundBitmap = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        roundBitmap.setCircular(true);
        // The bitmap must be non-null here, since its width and height are read for the bounds.
        roundBitmap.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        roundBitmap.setAntiAlias(true);
        setImageDrawable(roundBitmap);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (w > 0 && h > 0) {
                // The shorter side becomes the diameter; a 200x100 view gets a 100 px circle
                // anchored at 0,0, not centred.
                int shortest = Math.min(w, h);
                setOutlineProvider(new RoundOutlineProvider(shortest));
            }
        }
    }

    @TargetApi(21)
    public class RoundOutlineProvider extends ViewOutlineProvider {

        private final int diameter;

        public RoundOutlineProvider(int size) {
            // Only negative sizes throw; onSizeChanged never passes one, because it requires w and
            // h above zero first.
            if (size < 0) {
                throw new IllegalArgumentException("size needs to be > 0. Actually was " + size);
            }
            diameter = size;
        }

        @Override
        public final void getOutline(View view, Outline outline) {
            outline.setOval(0, 0, diameter, diameter);
        }

    }
}
