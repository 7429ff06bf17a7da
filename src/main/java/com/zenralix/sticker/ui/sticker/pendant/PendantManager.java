/*
 * A singleton that places two system-alert overlay windows and drives them from the pendant's
 * gestures. One is a top view window 228dp tall whose content is translated by y − 228dp. The
 * other is the pendant window, whose y tracks the same value. Both are created and added the first
 * time the handler gets a message with a TopicInfo that has topics. collapse animates toward 0 and
 * expand toward 228dp, both over 200ms, with layoutTop keeping the top view in step. A home-key
 * broadcast calls release, which removes the windows, unregisters receivers and clears the
 * singleton so the next getInstance builds a fresh manager. A local broadcast marks the data as
 * changed, and the next expand then rebinds the topic.
 */
package com.zenralix.sticker.ui.sticker.pendant;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.data.model.TopicInfo;
import com.zenralix.sticker.ui.sticker.pendant.top.TopFrameView;

public class PendantManager implements BottomFrameLayout.PendantListener {

    /**
     * appContext holds the application context, so the singleton keeps no reference to an
     * activity.
     */
    private static PendantManager instance;
    private static Context appContext;
    private WindowManager windowManager;
    private TopFrameView topView;
    private WindowManager.LayoutParams topLayoutParams;
    private BottomFrameLayout bottomLayout;
    private WindowManager.LayoutParams bottomLayoutParams;
    private int baseY;//一个基准y值，向上滑动时是容器底部，向下滑动时是0
    /**
     * Prevents the windows from being added twice; only release resets it.
     */
    private boolean added = false;
    private boolean ready = false;
    /**
     * Becomes true DELAY ms after the windows are added, when both views turn visible.
     */
    public boolean shown = false;
    private static final int DELAY = 300;
    private TopicInfo topicInfo;
    private String topicUrl;
    /**
     * Set by the local data broadcast and consumed by expand, which rebinds the top view once and
     * clears it.
     */
    private boolean dataChanged = false;
    private BroadcastReceiver dataReceiver = null;
    /**
     * Bound to the looper of the thread that first calls getInstance. Each message's obj is stored
     * as topicInfo even when the windows already exist, so later messages only change what the
     * next data-driven rebind in expand shows.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            topicInfo = (TopicInfo)msg.obj;
            if (topicInfo == null) {
                return;
            }
            if (topicInfo.getTopics() == null || topicInfo.getTopics().size() <= 0) {
                return;
            }
            if (windowManager == null) {
                // Built on the first message with topics: the top view across the screen, 228dp
                // tall, and the pendant, both placed from the top-left corner.
                windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                topView = new TopFrameView(appContext);
                topLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, dpToPx(appContext, 228),
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
                topLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                bottomLayout = new BottomFrameLayout(appContext);
                bottomLayout.setTouchListener(PendantManager.this);
                bottomLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.RGBA_8888);
                bottomLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            }
            if (windowManager != null && !isAdded()) {
                added = true;
                // Both views start invisible and are moved to the collapsed position first, so the
                // 200ms collapse animation is over before the 300ms delay reveals them.
                topView.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);
                windowManager.addView(topView, topLayoutParams);
                windowManager.addView(bottomLayout, bottomLayoutParams);
                topView.bindData(topicInfo);
                bottomLayout.setData(topicInfo.getTopics().get(0).getThemes(), topicUrl);
                // Animating from 228dp to 0 puts the pendant at the top and moves the top content
                // fully above its window.
                collapse(dpToPx(appContext, 228));

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shown = true;
                        topView.setVisibility(View.VISIBLE);
                        bottomLayout.setVisibility(View.VISIBLE);
                    }
                }, DELAY);

                //注册监听Home键的Receiver
                IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                appContext.registerReceiver(homeKeyReceiver, homeFilter);
                dataReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent data) {
                        dataChanged = true;
                    }
                };
                LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, new IntentFilter("data_base_change_action"));
            }
        }
    };

    public boolean isAdded() {
        return added;
    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls ignore their
     * context.
     */
    public static synchronized PendantManager getInstance(Context c) {
        if (instance == null) {
            appContext = c.getApplicationContext();
            instance = new PendantManager();
        }
        return instance;
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 228dp at density 2.625 is 598.5, plus 0.5 gives 599.
        return (int) (dp * density + 0.5f);
    }

    private void release() {
        if (homeKeyReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered, for example after
                // an earlier release, so the exception is caught.
                appContext.unregisterReceiver(homeKeyReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (windowManager != null && added) {
            // Each view is removed only while still attached, which keeps removeView from failing
            // on a view that is already gone.
            if (topView.getParent() != null) {
                windowManager.removeView(topView);
            }
            if (bottomLayout.getParent() != null) {
                windowManager.removeView(bottomLayout);
            }
        }
        this.ready = false;
        this.added = false;
        if (topView != null) {
            topView.destroy();
        }
        if (bottomLayout != null) {
            bottomLayout.destroy();
        }
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        this.handler = null;
        // Clearing the static instance makes the next getInstance build new windows and register
        // the receivers again.
        instance = null;
        this.windowManager = null;
    }

    @Override
    public void onMove(int distance, int moveY) {

        // moveY is the pendant's current screen y, so the top view follows the pendant's position
        // rather than the raw drag distance.
        layoutTop(moveY);

        // The pendant's y is baseY + distance, capped at 228dp. With 228dp at 456 px and baseY 0,
        // a distance of 150 gives 150 and a distance of 700 gives 456.
        if (baseY + distance >= dpToPx(appContext, 228)) {
            bottomLayoutParams.y = dpToPx(appContext, 228);
        } else {
            bottomLayoutParams.y = baseY + distance;
        }
        if (windowManager != null && bottomLayout != null && bottomLayout.getParent() != null) {
            windowManager.updateViewLayout(bottomLayout, bottomLayoutParams);
        }
    }

    @Override
    public void onSettle(int y, int baseY, int state) {
        // this.state still holds the previous state here, so the report below fires only on an
        // actual change before collapse or expand overwrite it.
        this.baseY = baseY;
        if (state == 1) {
            if (this.state != state){
                StatsReporter.reportPopEmoticon("close");
            }
            collapse(y);
        } else if (state == 0) {
            if (this.state != state){
                StatsReporter.reportPopEmoticon("show");
            }
            expand(y);
        }
    }

    @Override
    public void onPendantClick(int state) {
        // Clicks animate between the fixed ends 0 and 228dp and are reported on every click,
        // unlike onSettle.
        switch (state) {
            case 0:
                expand(0);
                logEvent("show");
                break;
            case 1:
                collapse(dpToPx(appContext, 228));
                logEvent("close");
                break;
            default:
                break;
        }
    }

    // 1: collapsed, 0: expanded
    int state = 1;



    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {//"android.intent.action.CLOSE_SYSTEM_DIALOGS"
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        release();
                    }
                }
            }
        }
    };

    /**
     * The pendant's screen x when the last horizontal drag ended, used as the origin for the next
     * drag's offsets.
     */
    private int bottomScreenX;

    @Override
    public void onHorMove(int horDistance) {
        // Clamped at the left edge: with bottomScreenX 100 and horDistance −150 the window goes to
        // 0 instead of −50.
        if (bottomScreenX + horDistance <= 0) {
            bottomLayoutParams.x = 0;
        } else {
            bottomLayoutParams.x = bottomScreenX + horDistance;
        }
        if (windowManager != null && bottomLayout != null && bottomLayout.getParent() != null) {
            windowManager.updateViewLayout(bottomLayout, bottomLayoutParams);
        }

    }

    @Override
    public void onHorUp() {
        int[] location = new int[2];
        // Reads the window's actual screen x, so the next drag starts from where this one left it.
        bottomLayout.getLocationOnScreen(location);
        bottomScreenX = location[0];
    }

    /**
     * Sets state before animating, so a settle arriving mid-animation compares against the target
     * state.
     */
    public void collapse(int cy) {
        state = 1;
        ValueAnimator va = ValueAnimator.ofInt(cy, 0);
        va.setDuration(200L);
        va.setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                layoutTop(value);
                bottomLayoutParams.y = value;
                if (windowManager != null && bottomLayout != null && bottomLayout.getParent() != null) {
                    windowManager.updateViewLayout(bottomLayout, bottomLayoutParams);
                }
            }
        });
        va.start();
    }

    private void expand(int cy) {
        state = 0;
        ValueAnimator va = ValueAnimator.ofInt(cy, dpToPx(appContext, 228));
        va.setDuration(200L);

        va.setInterpolator(new DecelerateInterpolator());

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                moveTo(value);
            }
        });
        // The rebind happens once per data change, before the expand animation starts.
        if (topView != null && dataChanged) {
            dataChanged = false;
            topView.bindData(topicInfo);
        }
        va.start();
    }

    private void moveTo(int value) {
        layoutTop(value);
        bottomLayoutParams.y = value;
        if (windowManager != null && bottomLayout != null && bottomLayout.getParent() != null) {
            windowManager.updateViewLayout(bottomLayout, bottomLayoutParams);
        }
    }

    /**
     * Keeps the top view aligned with a pendant y of value. For example, value 0 translates the
     * content by −228dp so it is fully hidden, and value 228dp translates it by 0 so it is fully
     * shown.
     */
    private void layoutTop(int value) {
        if (topView != null) {
            topView.setFrameLayoutY(value - dpToPx(appContext, 228));
        }

        // At 0 the top window ignores touches so they pass to what is behind it. At any other
        // value it accepts touches but stays non-modal, so touches outside it still go to other
        // windows.
        if (value == 0) {
            topLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            topLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        // baseY snaps to the two ends only; positions in between keep the value last set here or
        // by onSettle.
        if (value == 0) {
            baseY = 0;
        }

        if (value == dpToPx(appContext, 228)) {
            baseY = dpToPx(appContext, 228);
        }

        if (windowManager != null && topView != null && topView.getParent() != null) {
            windowManager.updateViewLayout(topView, topLayoutParams);
        }
    }

    /**
     * Reports directly, with no check against the previous state.
     */
    private void logEvent(String action) {
        StatsReporter.reportPopEmoticon(action);
    }

}
