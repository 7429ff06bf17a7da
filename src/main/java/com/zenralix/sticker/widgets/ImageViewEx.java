/*
 * Image view that reports each drawable set on it to a callback. When a background bitmap is
 * present, it also draws that bitmap stretched over a strip along its bottom edge.
 */
package com.zenralix.sticker.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewEx extends ImageView {
	public interface SetImageCallback {
        void onImageSet(ImageViewEx view, Drawable drawable);
    }

    private SetImageCallback callback;
    private Bitmap bgBitmap;
    private Rect stripRect;
    private int width;
    private int height;

    public ImageViewEx(Context context) {
        super(context);
        init();
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
        width = this.getWidth();
        height = this.getHeight();
        // The strip is the bottom 30 pixels, so a 200x150 view gives Rect(0, 120, 200, 150); it is
        // rebuilt on every size change.
        stripRect = new Rect(0, this.height - 30, this.width, this.height);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
    	super.setImageDrawable(drawable);
        // Fires after super so the callback sees the new drawable; a drawable set during
        // construction finds no callback yet.
        if (callback != null) {
            callback.onImageSet(this, drawable);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the image, so the strip covers it.
        if (bgBitmap != null) {
        	canvas.save();
        	canvas.drawBitmap(bgBitmap, null, stripRect, null);
            canvas.restore();
        }
    }

    public void setSetImageCallback(SetImageCallback cb) {
        callback = cb;
    }
}
