package com.zenralix.sticker.widgets.likeanimation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

/**
 * The dots that fly out of the like animation: two rings of seven dots each move outwards with
 * the progress, shrink and fade out towards its end. The four colours take turns round the rings.
 */
public class DotsView extends View {
    private static final int DOTS_COUNT = 7;
    private static final int OUTER_DOTS_POSITION_ANGLE = 360 / DOTS_COUNT;

    public static final Property<DotsView, Float> DOTS_PROGRESS =
            new Property<DotsView, Float>(Float.class, "dotsProgress") {
                @Override
                public Float get(DotsView object) {
                    return object.currentProgress;
                }

                @Override
                public void set(DotsView object, Float value) {
                    object.setCurrentProgress(value);
                }
            };

    private int COLOR_1 = 0xFFFFC107;
    private int COLOR_2 = 0xFFFF9800;
    private int COLOR_3 = 0xFFFF5722;
    private int COLOR_4 = 0xFFF44336;

    private final Paint[] circlePaints = new Paint[4];

    private float centerX;
    private float centerY;
    private float maxOuterDotsRadius;
    private float maxInnerDotsRadius;
    private float maxDotSize;

    private float currentProgress = 0;

    public DotsView(Context context) {
        this(context, null);
    }

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < circlePaints.length; i++) {
            circlePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaints[i].setStyle(Paint.Style.FILL);
        }
        circlePaints[0].setColor(COLOR_1);
        circlePaints[1].setColor(COLOR_2);
        circlePaints[2].setColor(COLOR_3);
        circlePaints[3].setColor(COLOR_4);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        maxDotSize = Math.min(w, h) / 40f + 2;
        maxOuterDotsRadius = Math.min(w, h) / 2f - maxDotSize * 2;
        maxInnerDotsRadius = 0.8f * maxOuterDotsRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentProgress <= 0 || currentProgress >= 1) {
            return;
        }
        // Outer ring: moves out fast and shrinks over the second half.
        float outerRadius = maxOuterDotsRadius * Math.min(1f, currentProgress / 0.7f);
        float outerSize = currentProgress < 0.5f ? maxDotSize : maxDotSize * (1 - (currentProgress - 0.5f) * 2);
        // Inner ring: lags behind the outer one and fades first.
        float innerRadius = maxInnerDotsRadius * Math.min(1f, currentProgress / 0.9f);
        float innerSize = currentProgress < 0.3f ? maxDotSize : maxDotSize * Math.max(0f, 1 - (currentProgress - 0.3f) / 0.6f);
        int alpha = (int) (255 * Math.min(1f, (1 - currentProgress) / 0.3f));
        for (Paint paint : circlePaints) {
            paint.setAlpha(alpha);
        }
        for (int i = 0; i < DOTS_COUNT; i++) {
            double outerAngle = Math.toRadians(i * OUTER_DOTS_POSITION_ANGLE);
            canvas.drawCircle((float) (centerX + outerRadius * Math.cos(outerAngle)),
                    (float) (centerY + outerRadius * Math.sin(outerAngle)), outerSize, circlePaints[i % 4]);
            double innerAngle = Math.toRadians(i * OUTER_DOTS_POSITION_ANGLE - 10);
            canvas.drawCircle((float) (centerX + innerRadius * Math.cos(innerAngle)),
                    (float) (centerY + innerRadius * Math.sin(innerAngle)), innerSize, circlePaints[(i + 1) % 4]);
        }
    }

    public void setCurrentProgress(float progress) {
        currentProgress = progress;
        postInvalidate();
    }

    public void setCOLOR_1(int color) {
        COLOR_1 = color;
        circlePaints[0].setColor(color);
    }

    public void setCOLOR_2(int color) {
        COLOR_2 = color;
        circlePaints[1].setColor(color);
    }

    public void setCOLOR_3(int color) {
        COLOR_3 = color;
        circlePaints[2].setColor(color);
    }

    public void setCOLOR_4(int color) {
        COLOR_4 = color;
        circlePaints[3].setColor(color);
    }
}
