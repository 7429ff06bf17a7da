/*
 * Content view of the floating bubble. It inflates view_suspended under LightTheme into itself and
 * shows an icon loaded from a URL through Glide, or a bundled drawable when the URL is empty.
 * Touches on the icon and configuration changes are passed to listeners set by
 * SuspendedFloatWindow.
 */
package com.zenralix.sticker.ui.sticker.suspended;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zenralix.sticker.R;
import com.zenralix.sticker.widgets.RoundImageView;

public class SuspendedView extends FrameLayout implements View.OnTouchListener {
    private RoundImageView iconView;
    private TouchListener listener;
    private ConfigChangeListener onConfigChangedCallback;

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    public SuspendedView(Context context, String iconUrl) {
        super(context);
        // attachToRoot is true, so the layout's views become children of this FrameLayout.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.LightTheme));
        inflater.inflate(R.layout.view_suspended, this, true);
        initView();
        setLocalIcon(iconUrl);
    }

    private void initView() {
        iconView = (RoundImageView) findViewById(R.id.icon);
        iconView.setOnTouchListener(this);
    }

    private void setLocalIcon(String iconUrl) {
        // A null or empty URL uses the bundled drawable; otherwise the icon stays blank until
        // Glide delivers the bitmap.
        if (!TextUtils.isEmpty(iconUrl)){
            Glide.with(getContext()).load(iconUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    iconView.setBitmap(resource);
                }
            });
        }else {
            // The cast holds only while this resource is a bitmap drawable.
            BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_suspended_float);
            iconView.setBitmap(drawable.getBitmap());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches on the icon arrive here; with no listener, the event is not consumed.
        if (listener != null) {
            return listener.onFloatTouch(v, event);
        }
        return false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded after the framework handling; with no callback set, nothing else happens.
        if (onConfigChangedCallback != null) {
            onConfigChangedCallback.onConfigChanged(newConfig);
        }
    }

    public interface TouchListener {
        boolean onFloatTouch(View v, MotionEvent event);
    }

    public interface ConfigChangeListener {
        void onConfigChanged(Configuration newConfig);
    }

    public void setOnConfigChangedCallback(ConfigChangeListener callback) {
        this.onConfigChangedCallback = callback;
    }
}
