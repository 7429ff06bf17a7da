/*
 * Keeps one floating bubble drawn over other apps as a system alert window, on top of
 * BaseFloatWindow. Showing it slides it in from past the right edge with a rebound; dragging moves
 * it, and releasing snaps it to a side. Docking slides it fully off the nearer edge and dismisses
 * it. A tap without a drag opens SuspendedActivity with the topic, flag and component stored by
 * setShareTarget. The holding, animating and pendingDock flags decide whether onHoldEnd docks at
 * once or waits for the show animation to end.
 */
package com.zenralix.sticker.ui.sticker.suspended;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ads.placement.PlacementLoader;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.ViewUtils;
import com.zenralix.sticker.widgets.BaseFloatWindow;
import com.zenralix.sticker.widgets.ReboundInterpolator;

public class SuspendedFloatWindow extends BaseFloatWindow implements SuspendedView.TouchListener, SuspendedView.ConfigChangeListener {
    /**
     * Built lazily by getInstance with the application context and shared by every caller.
     */
    private static SuspendedFloatWindow instance;

    private final int statusBarHeight;
    private final int size;
    private final int margin;
    private final int touchSlop;
    private WindowManager.LayoutParams windowParams;
    private int topOffset;
    private SuspendedView floatView;
    private ValueAnimator reboundAnimator;
    private ValueAnimator edgeAnimator;
    private float downX;
    private float downY;
    private float touchRawX;
    private float touchRawY;
    private boolean pendingDock = false;
    private boolean dragging = false;
    private boolean holding = false;
    private boolean animating = false;
    private Context context;
    private String topicId;
    private boolean isOriginal;
    private ComponentName componentName;
    private String iconUrl;
    private int orientation;

    public SuspendedFloatWindow(Context context) {
        super(context);
        this.context = context;
        initTopOffset();
        statusBarHeight = ViewUtils.getStatusBarHeight(context);
        // The bubble is a square of this side; the 47dp margin is used only for the starting y.
        size = DensityUtils.dpToPx(context, 66);
        margin = DensityUtils.dpToPx(context, 47);
        // Paging slop is used as the drag threshold: movement past it on either axis starts a
        // drag.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
        // Starting topic and icon come from placement 6; setShareTarget replaces them later.
        PlacementLoader placementLoader = new PlacementLoader(DAApp.getInstance(), 6);
        topicId = placementLoader.getTopicId();
        iconUrl = placementLoader.getInfo() == null? null: placementLoader.getInfo().getIconUrl();
    }

    public static synchronized SuspendedFloatWindow getInstance() {
        if (instance == null) {
            instance = new SuspendedFloatWindow(DAApp.getInstance());
        }
        return instance;
    }

    private void initTopOffset() {
        topOffset = (int) context.getResources().getDimension(R.dimen.suspended_top_offset);
        // From API 19 the status bar height is added, so the offset is measured from the very top
        // of the screen.
        if (Build.VERSION.SDK_INT >= 19) {
            topOffset += ViewUtils.getStatusBarHeight(getContext());
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        if (floatView == null) {
            floatView = new SuspendedView(context, iconUrl);
            floatView.setListener(this);
            floatView.setOnConfigChangedCallback(this);
            floatView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return floatView;
    }

    @Override
    public WindowManager.LayoutParams createLayoutParams() {
        int x = displayMetrics.widthPixels;
        // x equals the screen width, so the bubble starts just past the right edge where the show
        // animation begins. With width 1080 and integer division, y starts at 67 * 9 = 603, plus
        // half the margin and topOffset, minus the status bar and half the bubble. The params are
        // built once and reused, but the orientation is re-read on every call.
        int y = displayMetrics.widthPixels / 16 * 9 + margin / 2 + topOffset - statusBarHeight - size / 2;
        if (windowParams == null) {
            windowParams = createLayoutParams(x, y, size, size);
        }
        orientation = getContext().getResources().getConfiguration().orientation;
        return windowParams;
    }

    /**
     * Takes height before width; callers pass size for both. NOT_FOCUSABLE leaves key input to the
     * app below, NOT_TOUCH_MODAL lets touches outside the bubble pass through, and
     * LAYOUT_NO_LIMITS allows x values off the screen for half-hidden or hidden positions.
     */
    private WindowManager.LayoutParams createLayoutParams(final int left, final int top, final int height, final int width) {
        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowParams.x = left;
        windowParams.y = top;
        windowParams.height = height;
        windowParams.width = width;

        return windowParams;
    }

    /**
     * Shows only when no show animation is running and the window is not already up; pendingDock
     * marks that the next onHoldEnd should slide it away.
     */
    public void onHoldStart() {
        holding = true;
        if (!animating && !isShowing()) {
            pendingDock = true;
            show();
        }
    }

    /**
     * Does nothing while the show animation runs; the rebound end handler calls this again if
     * holding has been cleared by then.
     */
    public void onHoldEnd() {
        holding = false;
        if (!animating && isShowing()) {
            if (pendingDock) {
                animateToEdge();
            }
        }
    }

    private void animateToEdge() {
        float curX = getX();
        // Heads for the nearer side and ends one full size past that edge, so nothing stays
        // visible. With width 1080 and size 198, curX 900 is past 540 and ends at 1278.
        if (curX > displayMetrics.widthPixels / 2) {
            edgeAnimator = createEdgeAnimator(curX, displayMetrics.widthPixels + size);
        } else {
            edgeAnimator = createEdgeAnimator(curX, -size);
        }
        // Replaces the rebound interpolator set in createEdgeAnimator with linear timing for the
        // exit slide.
        edgeAnimator.setInterpolator(null);
        edgeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onEdgeAnimationEnd();
            }
        });
        edgeAnimator.start();
    }

    private void onEdgeAnimationEnd() {
        // Clears the dock request before the window is dismissed.
        pendingDock = false;
        cancelAnimations();
        dismiss();
    }

    private void cancelAnimations() {
        if (edgeAnimator != null && edgeAnimator.isRunning()) {
            edgeAnimator.cancel();
            edgeAnimator.addListener(null);
            edgeAnimator.addUpdateListener(null);
        }
        if (reboundAnimator != null && reboundAnimator.isRunning()) {
            reboundAnimator.cancel();
        }
    }

    @Override
    public boolean onFloatTouch(View v, MotionEvent event) {
        // Raw y has the status bar height taken off before it is used for the window position.
        touchRawX = event.getRawX();
        touchRawY = event.getRawY() - statusBarHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                dragging = false;
                downX = event.getX();
                downY = event.getY();
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                        dragging = true;
                    }
                }
                if (dragging) {
                    // Raw finger position minus the touch point inside the bubble gives the
                    // window's top-left, so the bubble keeps the same grip point under the finger.
                    final float x = touchRawX - downX;
                    final float y = touchRawY - downY;
                    setPosition(x, y);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (!dragging) {
                    // A release without a drag counts as a tap and opens the panel.
                    launchSuspendedActivity();
                    return false;
                } else {
                    snapToEdge();
                    dragging = false;
                    return true;
                }
            }
        }
        return false;
    }

    private void launchSuspendedActivity() {
        Intent intent = new Intent(context, SuspendedActivity.class);
        intent.putExtra("topic_id", topicId);
        intent.putExtra("is_original", isOriginal);
        intent.putExtra("component_name", componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void snapToEdge() {
        // Picks one of four resting x values. With width 1080 and size 198 (half 99): curX -50
        // gives -99, half hidden left; 300 gives 0, since 399 < 540; 700 gives 882, since 898 <
        // 1080; 950 gives 981, half hidden right.
        float curX = getX();
        if (curX < 0) {
            edgeAnimator = createEdgeAnimator(curX, -size / 2);
            edgeAnimator.start();
        } else if (curX + size / 2 < displayMetrics.widthPixels / 2) {
            edgeAnimator = createEdgeAnimator(curX, 0);
            edgeAnimator.start();
        } else if (curX + size < displayMetrics.widthPixels) {
            edgeAnimator = createEdgeAnimator(curX, displayMetrics.widthPixels - size);
            edgeAnimator.start();
        } else {
            edgeAnimator = createEdgeAnimator(curX, displayMetrics.widthPixels - size / 2);
            edgeAnimator.start();
        }
    }

    private ValueAnimator createEdgeAnimator(float curX, float destX) {
        // Also stores the animator in the field. Each frame moves only the window's x, and does
        // nothing while the params are still null.
        edgeAnimator = ValueAnimator.ofFloat(curX, destX);
        edgeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                if (windowParams != null) {
                    windowParams.x = (int) value;
                    setLayoutParams(windowParams);
                }
            }
        });
        edgeAnimator.setDuration(400);
        edgeAnimator.setInterpolator(ReboundInterpolator.create());
        return edgeAnimator;
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
        // Stops the show slide so it doesn't overwrite the position set below.
        if (reboundAnimator != null && reboundAnimator.isRunning()) {
            reboundAnimator.cancel();
        }
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            float x = getX();
            float y = getY();

            // Acts only when the orientation really changed. x is snapped to the same four kinds
            // of spot as snapToEdge, but the zone bounds come from heightPixels and the targets
            // from widthPixels. For an odd size, size - downSize is half the size rounded up.
            int downSize = size / 2;
            float curX = x;

            if (curX < 0) {
                x = -downSize;
            } else if (curX + size / 2 < displayMetrics.heightPixels / 2) {
                x = 0;
            } else if (curX + size <= displayMetrics.heightPixels) {
                x = displayMetrics.widthPixels - size;
            } else {
                x = displayMetrics.widthPixels - (size - downSize);
            }
            // y keeps its share of the screen: y 600 with width 1080 and height 1920 becomes about
            // 1067.
            y = y / displayMetrics.widthPixels * displayMetrics.heightPixels;

            setX(x);
            setY(y);
        }
    }

    /**
     * True while the window is attached: a window the system let us add shows that drawing over
     * other apps works, even where the overlay permission can't be queried.
     */
    public boolean isAvailable() {
        return isShowing();
    }

    /**
     * SuspendedManager passes whether the component is the front activity as isOriginal; the
     * values are read only when a tap opens SuspendedActivity.
     */
    public void setShareTarget(String iconUrl, String topicId, ComponentName componentName, boolean isOriginal) {
        this.iconUrl = iconUrl;
        this.topicId = topicId;
        this.isOriginal = isOriginal;
        this.componentName = componentName;
    }

    @Override
    public Animator getShowAnimator() {
        return createReboundAnimator();
    }

    private ValueAnimator createReboundAnimator() {
        // Set when the show animator is built and cleared when it ends, so onHoldStart and
        // onHoldEnd do nothing in between.
        animating = true;
        // Moves from just past the right edge to fully inside it over 1500 ms, overshooting with
        // the rebound curve.
        reboundAnimator = ValueAnimator.ofInt(displayMetrics.widthPixels, displayMetrics.widthPixels - size);
        reboundAnimator.setDuration(1500);
        reboundAnimator.setInterpolator(ReboundInterpolator.create());
        reboundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                if (windowParams != null) {
                    windowParams.x = value;
                    setLayoutParams(windowParams);
                }
            }
        });
        reboundAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // If the hold ended during the slide-in, the deferred dock runs now; it still
                // needs pendingDock.
                if (!holding) {
                    onHoldEnd();
                }
            }
        });
        return reboundAnimator;
    }
}
