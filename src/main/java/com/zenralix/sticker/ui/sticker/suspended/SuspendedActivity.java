/*
 * Shows a sliding bottom panel of emoticons, opened from the floating bubble, and shares a picked
 * emoticon to the component the bubble was launched over. onCreate reads the topic id, the
 * original flag and the target component from the intent, shows the loading view and starts the
 * slide-in. Only when the slide-in ends are the theme loader, the close button and the local share
 * receiver set up. onLoadFinished binds collection emoticons, loaded themes and ThemeDao emoticons
 * into the top view. The back key and the close button both slide the panel down before the
 * activity finishes.
 */
package com.zenralix.sticker.ui.sticker.suspended;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenralix.sticker.CollectionDao;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ShareDispatcher;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.ThemeDao;
import com.zenralix.sticker.base.LBEActivity;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.ui.home.HomeActivity;
import com.zenralix.sticker.ui.sticker.pendant.top.TopRealView;
import com.zenralix.sticker.utility.ViewUtils;

import java.util.ArrayList;

public class SuspendedActivity extends LBEActivity implements LoaderManager.LoaderCallbacks<ThemeInfo>, View.OnClickListener {
    private String topicId;
    private ComponentName componentName;
    private boolean isOriginal;
    private TopRealView topView;
    private FrameLayout panel;
    private FrameLayout loadingView;
    private ThemeLoader themeLoader;

    private ImageView closeButton;

    /**
     * Handles the local broadcast carrying the chosen emoticon under "share_bean". A null
     * component, or a null package or class, skips the share. An empty package or class falls back
     * to this app's HomeActivity. The activity finishes in every case, even when the broadcast
     * carries no emoticon.
     */
    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EmoticonInfo info = (EmoticonInfo) intent.getSerializableExtra("share_bean");
            if (info != null) {
                if (componentName != null && componentName.getClassName() != null && componentName.getPackageName() != null) {
                    if(TextUtils.isEmpty(componentName.getPackageName()) || TextUtils.isEmpty(componentName.getClassName())) {
                        componentName = new ComponentName(getPackageName(), HomeActivity.class.getName());
                    }
                    ShareDispatcher.startShare(componentName, info, isOriginal);
                }
            }
            SuspendedActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds view_top_real, panel, ic_close and view_loading.
        setContentView(R.layout.activity_suspended);
        // Paired with the "close" report in onDestroy.
        reportState("show");

        topicId = getIntent().getStringExtra("topic_id");
        isOriginal = getIntent().getBooleanExtra("is_original", false);
        // May be null when the caller set no component; the share receiver then shares nothing.
        componentName = getIntent().getParcelableExtra("component_name");

        topView = (TopRealView) findViewById(R.id.view_top_real);
        panel = (FrameLayout) findViewById(R.id.panel);
        closeButton = (ImageView) findViewById(R.id.ic_close);
        loadingView = (FrameLayout) findViewById(R.id.view_loading);
        // Stays visible until onLoadFinished hides it.
        loadingView.setVisibility(View.VISIBLE);

        showPanel();
    }

    private void showPanel() {
        // Waits for layout so the panel's measured height is known; the slide starts one full
        // panel height below its resting place and ends at 0.
        ViewUtils.runOnGlobalLayout(panel, new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(panel, "translationY", panel.getMeasuredHeight(), 0);
                animator.setDuration(400);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.addListener(null);
                        // onCreateLoader returns this field, so it must be assigned before
                        // initLoader runs. Loader id 1 takes no arguments. The click listener and
                        // receiver are not attached until the slide-in has ended.
                        themeLoader = new ThemeLoader(SuspendedActivity.this, topicId);
                        getSupportLoaderManager().initLoader(1, null, SuspendedActivity.this);
                        closeButton.setOnClickListener(SuspendedActivity.this);
                        LocalBroadcastManager.getInstance(SuspendedActivity.this).registerReceiver(shareReceiver, new IntentFilter("com.zenralix.sticker.action.suspended"));
                    }
                });
            }
        });
    }

    private void hidePanel() {
        // Reverse of showPanel: moves from 0 down by the measured height and finishes the activity
        // only when that slide ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(panel, "translationY", 0, panel.getMeasuredHeight());
        animator.setDuration(400);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.addListener(null);
                finish();
            }
        });
    }

    @Override
    public Loader<ThemeInfo> onCreateLoader(int id, Bundle args) {
        // Hands back the loader built in showPanel instead of building one; the id and args are
        // not read.
        return themeLoader;
    }

    @Override
    public void onLoadFinished(Loader<ThemeInfo> loader, ThemeInfo data) {
        // Hidden before the lifecycle checks, so it goes even if the bind below is skipped.
        loadingView.setVisibility(View.GONE);
        ArrayList<EmoticonInfo> localEmoticon = getLocalEmoticons();
        ArrayList<EmoticonInfo> favouriteEmoticons = getFavoriteEmoticons();
        // isDestroyed exists only from API 17; below that, only isFinishing guards the bind.
        if (Build.VERSION.SDK_INT < 17 || !isDestroyed()) {
            if (!isFinishing()) {
                // A null result or null theme list binds an empty theme list, so the local and
                // favourite emoticons still appear.
                if (data == null || data.getThemes() == null) {
                    topView.bindData(localEmoticon, new ArrayList<>(), favouriteEmoticons, topicId);
                } else {
                    topView.bindData(localEmoticon, data.getThemes(), favouriteEmoticons, topicId);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ThemeInfo> loader) {

    }

    private ArrayList<EmoticonInfo> getFavoriteEmoticons() {
        // Favourites come from ThemeDao and local emoticons from CollectionDao.
        return ThemeDao.getInstance().getEmoticons(this);
    }

    private ArrayList<EmoticonInfo> getLocalEmoticons() {
        return CollectionDao.getInstance().getEmoticons(this);
    }

    /**
     * 如不进行back键监听
     * 可屏蔽此方法
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reads the key code from the event rather than the parameter; back is consumed so the
        // panel slides out instead of the activity closing at once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            hidePanel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reportState("close");
        // The receiver was registered only if the slide-in finished.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shareReceiver);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ic_close) {
            hidePanel();
        }
    }

    private void reportState(String status) {
        StatsReporter.reportSuspendedWindow(status);
    }
}
