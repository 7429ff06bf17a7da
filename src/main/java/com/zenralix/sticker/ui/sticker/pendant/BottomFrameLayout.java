/*
 * A floating pendant view that inflates a layout holding a content frame, a line image and a round
 * logo, and turns the logo's touch callbacks into PendantListener calls. Those touch callbacks
 * cover vertical drag, horizontal drag, release and click, and each call carries pixel distances
 * and this view's screen y minus the status bar height. setData loads the line image through
 * Glide. It also starts a background thread that loads a wall for the first theme, picks one
 * random entry and posts back through the handler to reveal it in the logo. Gestures report
 * nothing until setTouchListener supplies a listener, and destroy detaches both this view's and
 * the logo's listeners.
 */
package com.zenralix.sticker.ui.sticker.pendant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.zenralix.sticker.R;
import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.data.model.WallInfo;
import com.zenralix.sticker.data.remote.WallManager;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.ViewUtils;
import com.zenralix.sticker.widgets.RoundImageView;

import java.util.List;
import java.util.Random;

public class BottomFrameLayout extends FrameLayout implements RoundImageView.TouchListener {

    private FrameLayout content;
    private ImageView pendantLine;
    private RoundImageView pendantLogo;
    private PendantListener listener;
    private int statusBarHeight;
    /**
     * Bound to the looper of the thread that builds the view, so runnables posted from the loader
     * thread run there.
     */
    private Handler handler=new Handler();


    public BottomFrameLayout(Context context) {
        super(context);
        init();
    }

    /**
     * Distances are in pixels, and every y passed here is a screen y with the status bar height
     * already subtracted.
     */
    public interface PendantListener {

        void onMove(int distance, int moveY);

        void onHorMove(int horDistance);

        void onHorUp();

        void onSettle(int y, int baseY, int state);

        void onPendantClick(int state);
    }

    public BottomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Result of the last click: 1 when the view sits below the status bar, 0 otherwise.
     */
    private int status;

    private void init() {
        // Cached once and subtracted from every reported screen y, so 0 means the view's top
        // touches the status bar's bottom edge.
        statusBarHeight = ViewUtils.getStatusBarHeight(getContext());
        setTouchListener(listener);
        LayoutInflater.from(getContext()).inflate(R.layout.pendant_layout, this, true);
        content = (FrameLayout) findViewById(R.id.frame_content);
        pendantLine = (ImageView) findViewById(R.id.img_pendant_line);
        pendantLogo = (RoundImageView) findViewById(R.id.img_pendant_logo);
        // getColor(int, Theme) exists only from API 23, so older versions keep the background the
        // layout gives.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pendantLogo.setBackgroundColor(getResources().getColor(R.color.color_emote_perview_bg, null));
        }
        // The launcher icon is shown until a wall image is revealed by setData.
        pendantLogo.setBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));
        pendantLogo.setListener(this);
    }

    public PendantListener getListener() {
        return listener;
    }

    public void setTouchListener(PendantListener listener) {
        this.listener = listener;
    }

    public void setData(final List<ThemeInfo.Theme> themes, final String topicUrl) {
        // A null or empty topicUrl skips the line image and leaves the layout's default.
        if (!TextUtils.isEmpty(topicUrl)) {
            Glide.with(getContext()).load(topicUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                    if (resource != null){
                        pendantLine.setImageBitmap(resource);
                    }
                }
            });
        }

        class WallLoader implements Runnable {
            @Override
            public void run() {
                // With no themes nothing is loaded and the logo keeps the launcher icon.
                if (themes.size() == 0) {
                    return;
                }
                int themId = themes.get(0).getId();
                WallInfo wallInfo = null;
                try {
                    wallInfo = WallManager.getInstance().loadWall(getContext(), themId, 0, 8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (wallInfo == null || wallInfo.getWall() == null || wallInfo.getWall().size() <= 0) {
                    return;
                }
                final Random random = new Random();
                // nextInt(size) gives an index in 0..size-1, e.g. 0..7 for eight entries.
                int randIndex = random.nextInt(wallInfo.getWall().size());
                final String emotionUrl = wallInfo.getWall().get(randIndex).getUrl();
                // The reveal touches views, so it is posted to the handler's thread instead of
                // running on the loader thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.loadImageWithReveal(getContext(), (FrameLayout) pendantLogo.getParent(), pendantLogo, pendantLine, emotionUrl, new ViewUtils.Callback() {
                            @Override
                            public void onComplete() {

                            }
                        });
                    }
                });

            }
        }
        WallLoader wallLoader = new WallLoader();
        // A new thread per setData call keeps loadWall off the caller's thread.
        Thread t = new Thread(wallLoader);
        t.start();
    }

    public void setFrameLayoutY(int y) {
        if (content != null) {
            // Only the inner content frame is shifted; the window position itself is left
            // unchanged.
            content.setTranslationY(y);
        }
    }

    @Override
    public void move(float top, float touchY) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        if (listener != null) {
            // Pixels the touch has moved from top, e.g. top 500 and touchY 420 give 80.
            int distance = (int) (top - touchY);
            listener.onMove(distance, location[1] - statusBarHeight);
        }
    }

    @Override
    public void horMove(float moveX,float downX) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        if (listener != null) {
            // Positive when the finger has moved right of where it went down.
            int distance = (int) ( moveX- downX);
            listener.onHorMove(distance);
        }
    }

    @Override
    public void horUp() {
        if (listener != null) {

            listener.onHorUp();
        }
    }

    @Override
    public void up(float top, float touchY) {
        if (listener != null) {
            int[] location = new int[2];//y轴方向
            getLocationOnScreen(location);
            int distance = (int) (top - touchY);

            listener.onMove(distance, location[1] - statusBarHeight);

            // settle state: 0 expands the pendant, 1 collapses it
            if (top > touchY) {
                // At density 2, 228dp is 456 px and the threshold is 114 px. A release with top
                // 300 and touchY 150 has a difference of 150, which exceeds the threshold and
                // settles at 0. A difference of exactly 114 settles at 1.
                if (Math.abs(top - touchY) > (DensityUtils.dpToPx(getContext(), 228) / 4)) {
                    listener.onSettle(location[1] - statusBarHeight, location[1] - statusBarHeight,
                            0);
                } else {
                    listener.onSettle(location[1] - statusBarHeight, location[1] - statusBarHeight,
                            1);
                }

            } else {
                // Here touchY is at or past top. Equal values give a difference of 0, which is
                // under the threshold and settles at 0. A release with top 150 and touchY 300 has
                // a difference of 150 and settles at 1.
                if (Math.abs(top - touchY) < (DensityUtils.dpToPx(getContext(), 228) / 4)) {
                    listener.onSettle(location[1] - statusBarHeight, location[1] - statusBarHeight,
                            0);
                } else {
                    listener.onSettle(location[1] - statusBarHeight, location[1] - statusBarHeight,
                            1);
                }
            }

        }
    }

    @Override
    public void onClick() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // PendantManager treats 1 as collapse and 0 as expand, so a click while the pendant is
        // lowered collapses it and a click at the top expands it.
        if (location[1] - statusBarHeight > 0) {
            status = 1;
        } else {
            status = 0;
        }
        if (listener != null) {
            listener.onPendantClick(status);
        }
    }

    /**
     * Clears both listener links so later touches on the logo reach neither this view nor its
     * former listener.
     */
    public void destroy(){
        listener = null;
        setTouchListener(null);
        if (pendantLogo != null){
            pendantLogo.setListener(null);
        }
    }
}
