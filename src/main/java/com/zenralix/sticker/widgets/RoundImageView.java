/*
 * Shows a bitmap clipped to a circle and paints a border drawable over it on each draw. From
 * Lollipop the clipping uses a view outline, and before that a circular RoundedBitmapDrawable. It
 * consumes every touch event and, once a drag passes the paging touch slop, sorts it into vertical
 * or horizontal, reporting moves, releases and taps to a TouchListener. gestureState, isMove and
 * the down point are shared across one gesture's events and reset on ACTION_DOWN.
 */
package com.zenralix.sticker.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.zenralix.sticker.R;
import com.zenralix.sticker.utility.DensityUtils;

public class RoundImageView extends ImageView {

    private static final int undecided=0;
    private static final int horizontal=1;
    private static final int vertical=2;

    /**
     * Once past undecided it stays fixed until ACTION_UP or the next ACTION_DOWN.
     */
    int gestureState;

    float downY=0;
    float moveY=0;

    float downX=0;
    float moveX=0;

    /**
     * Paging touch slop in pixels, read once: how far a finger must travel before a drag is given
     * a direction.
     */
    int touchSlop;
    private TouchListener listener;

    private Bitmap mBitmap;

    boolean isMove;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop= ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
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
        // The bounds come from the bitmap's own size; the bitmap must be non-null on this path,
        // since getWidth is called on it.
        roundBitmap.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        roundBitmap.setAntiAlias(true);
        setImageDrawable(roundBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Loaded on every draw and drawn after super.onDraw, so the border covers the image across
        // the full view bounds.
        Drawable drawable = ContextCompat.getDrawable(getContext(),
                R.drawable.skin_round_view_border);

        drawable.setBounds(0,0,getWidth(),getHeight());
        drawable.draw(canvas);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (w > 0 && h > 0) {
                // The diameter is the shorter side and the oval starts at 0,0, so a 200x100 view
                // gets a 100 px circle at its left edge, not centred.
                int shortest = Math.min(w, h);
                setOutlineProvider(new RoundOutlineProvider(shortest));
            }
        }
    }

    @TargetApi(21)
    public class RoundOutlineProvider extends ViewOutlineProvider {

        private final int diameter;

        public RoundOutlineProvider(int size) {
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

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Any other action, ACTION_CANCEL included, falls to default and leaves the gesture state
        // as it is until the next ACTION_DOWN.
        switch (event.getAction()){

            case MotionEvent.ACTION_DOWN:

                isMove=false;

                gestureState=undecided;
                downY = event.getRawY();
                downX= event.getRawX();
                break;

            case MotionEvent.ACTION_MOVE:
                isMove=true;
                moveY=event.getRawY();
                moveX= event.getRawX();

                if(gestureState==undecided){
                    // Vertical is tested first, so a move past the slop on both axes counts as
                    // vertical: with slop 16, dx 20 and dy 17 choose vertical.
                    if (Math.abs(moveY  - downY) > (touchSlop)) {
                        gestureState=vertical;
                    }else if(Math.abs(moveX  - downX) > (touchSlop)){
                        gestureState=horizontal;
                    }
                }

                // Reported on every move once a direction is set, with the original down point
                // passed alongside the current one.
                if(gestureState==horizontal) {
                    if (listener != null) {
                        listener.horMove(moveX, downX);
                    }
                }else if(gestureState==vertical) {
                    if (listener != null) {
                        listener.move(moveY,downY);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                //没有拖动为单击
                if(!isMove || gestureState==undecided){
                    if(listener!=null){
                        listener.onClick();
                    }
                }

                if(gestureState==vertical){

                    /**
                     * 在向上滑动的时候，如果垂直滑动位移小于一定值，则认为是单击
                     */
                    if (!isMove || Math.abs(event.getRawY() - downY) <= DensityUtils.dpToPx(getContext(), 2)) {
                        if (listener != null) {
                            listener.onClick();
                        }
                        break;
                    }
                    if(listener!=null) {
                        listener.up(moveY,downY);
                    }
                }

                if(gestureState==horizontal){
                    if(listener!=null){
                        listener.horUp();
                    }
                }

                gestureState=undecided;
                break;

            default:
                break;
        }
        // super.onTouchEvent is never called, so standard click listeners on this view do not
        // fire; taps arrive only through TouchListener.onClick.
        return true;
    }

    public void setListener(TouchListener listener){
        this.listener=listener;
    }

    public interface TouchListener {
        void onClick();
        void up(float moveY, float downY);
        void move(float moveY, float downY);
        void horMove(float moveX, float downX);
        void horUp();
    }
}
