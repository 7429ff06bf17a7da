/*
 * Draws the image normally, then strokes a 1dp light grey (#E5E5E5) rectangle along the canvas
 * clip bounds on every draw. setBitmap only forwards to setImageBitmap.
 */
package com.zenralix.sticker.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenralix.sticker.utility.DensityUtils;

public class RectangleImageView extends ImageView {

    public RectangleImageView(Context context) {
        this(context, null);
    }

    public RectangleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectangleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect rect = canvas.getClipBounds();

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#E5E5E5"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtils.dpToPx(getContext(),1));

        // The stroke is centred on the clip edges, so its outer half is clipped away and only
        // about half a dp of border shows.
        canvas.drawRect(rect, paint);
    }
}
