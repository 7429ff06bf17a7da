package com.zenralix.sticker.widgets.likeanimation;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

/**
 * The burst ring of the like animation: a disc grows with the outer progress, its colour going
 * from the start to the end colour, and a hole grows inside it with the inner progress, leaving a
 * ring that thins away.
 */
public class CircleView extends View {

    public static final Property<CircleView, Float> INNER_CIRCLE_RADIUS_PROGRESS =
            new Property<CircleView, Float>(Float.class, "innerCircleRadiusProgress") {
                @Override
                public Float get(CircleView object) {
                    return object.innerCircleRadiusProgress;
                }

                @Override
                public void set(CircleView object, Float value) {
                    object.setInnerCircleRadiusProgress(value);
                }
            };

    public static final Property<CircleView, Float> OUTER_CIRCLE_RADIUS_PROGRESS =
            new Property<CircleView, Float>(Float.class, "outerCircleRadiusProgress") {
                @Override
                public Float get(CircleView object) {
                    return object.outerCircleRadiusProgress;
                }

                @Override
                public void set(CircleView object, Float value) {
                    object.setOuterCircleRadiusProgress(value);
                }
            };

    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int startColor = 0xFFFF5722;
    private int endColor = 0xFFFFC107;
    private float outerCircleRadiusProgress = 0f;
    private float innerCircleRadiusProgress = 0f;
    private int maxCircleSize;

    private Bitmap tempBitmap;
    private Canvas tempCanvas;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.FILL);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        maxCircleSize = Math.min(w, h) / 2;
        if (w > 0 && h > 0) {
            tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            tempCanvas = new Canvas(tempBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tempCanvas == null) {
            return;
        }
        tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        tempCanvas.drawCircle(cx, cy, outerCircleRadiusProgress * maxCircleSize, circlePaint);
        tempCanvas.drawCircle(cx, cy, innerCircleRadiusProgress * maxCircleSize, maskPaint);
        canvas.drawBitmap(tempBitmap, 0, 0, null);
    }

    public void setStartColor(int color) {
        startColor = color;
        updateCircleColor();
    }

    public void setEndColor(int color) {
        endColor = color;
        updateCircleColor();
    }

    public void setInnerCircleRadiusProgress(float progress) {
        innerCircleRadiusProgress = progress;
        postInvalidate();
    }

    public void setOuterCircleRadiusProgress(float progress) {
        outerCircleRadiusProgress = progress;
        updateCircleColor();
        postInvalidate();
    }

    private void updateCircleColor() {
        float fraction = Math.max(0f, Math.min(1f, (outerCircleRadiusProgress - 0.5f) * 2f));
        circlePaint.setColor((Integer) argbEvaluator.evaluate(fraction, startColor, endColor));
    }
}
