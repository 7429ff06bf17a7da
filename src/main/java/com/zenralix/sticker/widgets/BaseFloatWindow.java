/*
 * Shows a subclass-built view as a separate window through WindowManager, outside any activity.
 * Subclasses supply the view and its layout params, which are built once on first need and then
 * reused. show() attaches the view and starts listening for system dialogs closing; dismiss()
 * detaches it, runs an optional exit animator and notifies the dismiss callbacks. The showing flag
 * guards both, so repeated calls do nothing, and the position setters push changed params to the
 * attached window.
 */
package com.zenralix.sticker.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.zenralix.sticker.R;
import com.zenralix.sticker.utility.ViewUtils;

public abstract class BaseFloatWindow implements View.OnKeyListener {

	private Context context;
	private WindowManager windowManager;
	private View contentView;
	private WindowManager.LayoutParams layoutParams;
	/**
	 * True from the start of show() until dismiss() begins; a failed show() puts it back to false.
	 */
	private boolean showing = false;
	private boolean dismissOnHomeKey;
	private boolean dismissOnRecentApps;
	private boolean focusable;
	
	public final DisplayMetrics displayMetrics;
	/**
	 * No-op base for Animation listeners, so the listener classes in this package override only
	 * onAnimationEnd.
	 */
	static class AnimationListenerAdapter implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}
	
	// Dismisses the window when system dialogs are closed by the home key or the recent apps key
	private final BroadcastReceiver systemDialogReceiver = new BroadcastReceiver() {
		final String reasonExtra = "reason";
		final String recentAppsReason = "recentapps";
		final String homeKeyReason = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any other action or reason, including a missing reason extra, is ignored.
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(reasonExtra);
				if (homeKeyReason.equals(reason)) {
					if (dismissOnHomeKey) {
						dismiss();
					}
				} else if (recentAppsReason.equals(reason)) {
					if (dismissOnRecentApps) {
						dismiss();
					}
				}
			}
		}
	};

	public static interface FloatWindowDismissListener {
		public void onDismiss(BaseFloatWindow window);
	}
	
	public static interface WindowButtonClickListener {
		public void onButtonClick(BaseFloatWindow window, View view);
	}

	private FloatWindowDismissListener dismissListener;

	/**
	 * Display metrics are read once here, so setY clamps against the display height at
	 * construction time.
	 */
	public BaseFloatWindow(Context context) {
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		displayMetrics=context.getResources().getDisplayMetrics();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (focusable) {
				dismiss();
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the view and params lazily, each at most once; the view is inflated with the light
	 * theme, so subclasses get themed widgets whatever the caller's context.
	 */
	private void ensureViewsCreated() {
		if (contentView == null) {
				contentView = createView(LayoutInflater.from(new ContextThemeWrapper(context, R.style.LightTheme)));
		}
		if (layoutParams == null) {
			layoutParams = createLayoutParams();
		}
	}

	public void setDismissListener(FloatWindowDismissListener listener) {
		dismissListener = listener;
	}

	public abstract View createView(LayoutInflater layoutInflater);

	public abstract WindowManager.LayoutParams createLayoutParams();

	public Context getContext() {
		return context;
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * Sets showing first so a second call returns at once. The pre-draw hook is registered before
	 * addView so the show animator starts after the first layout, when sizes are known. If any
	 * step throws, the flag is reset, but steps already done are not undone.
	 */
	public synchronized void show() {
		if (showing) {
			return;
		}
		try {
			showing = true;
			ensureViewsCreated();
			if (contentView != null) {
				contentView.setVisibility(View.VISIBLE);
			}
			ViewUtils.runOnPreDraw(getContentView(), new Runnable() {
				@Override
				public void run() {
					Animator animator = getShowAnimator();
					if (animator != null) {
						animator.start();
					}
				}
			});
			windowManager.addView(contentView, layoutParams);
			IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			context.registerReceiver(systemDialogReceiver, filter);
			contentView.setOnKeyListener(this);
		}
		catch (Exception e) {
			e.printStackTrace();
			showing = false;
		}
	}

	/**
	 * Clears the flag up front so re-entry from the receiver, the back key or a listener returns
	 * immediately. The callbacks in finally run even if removal throws, and they run right away,
	 * before any dismiss animation ends.
	 */
	public void dismiss() {
		if (!showing) {
			return;
		}
		try {
			showing = false;
			final Animator dismissAnimator = getDismissAnimator();
			if (dismissAnimator != null) {
				dismissAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Detaching the listener keeps a reused animator from removing the view
						// again on its next run.
						dismissAnimator.removeListener(this);
						windowManager.removeView(getContentView());
					}
				});
				dismissAnimator.start();
			} else {
				windowManager.removeView(getContentView());
			}
			// Without a dismiss animation the view is hidden right away; with one it stays visible
			// until the animation ends and removes it.
			if (contentView != null && dismissAnimator == null) {
				contentView.setVisibility(View.GONE);
			}
			context.unregisterReceiver(systemDialogReceiver);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			onDismissed(this);
			if (dismissListener != null) {
				dismissListener.onDismiss(this);
			}
		}
	}

	public Animator getShowAnimator() {
		return null;
	}

	public Animator getDismissAnimator() {
		return null;
	}

	public void onDismissed(BaseFloatWindow window) {
	}

	/**
	 * Creates the views if needed, so it may be called before show(); a focusable view gets the
	 * key listener and takes focus so the back key reaches onKey.
	 */
	public BaseFloatWindow setFocusable(boolean focusable) {
		ensureViewsCreated();
		this.focusable = focusable;
		contentView.setFocusable(focusable);
		contentView.setFocusableInTouchMode(focusable);
		contentView.setOnKeyListener(focusable ? this : null);
		if (focusable) {
			contentView.requestFocus();
		}
		return this;
	}

	public BaseFloatWindow setDismissOnHomeKey(boolean dismissOnHomeKey) {
		this.dismissOnHomeKey = dismissOnHomeKey;
		return this;
	}

	public BaseFloatWindow setDismissOnRecentApps(boolean dismissOnRecentApps) {
		this.dismissOnRecentApps = dismissOnRecentApps;
		return this;
	}
	
	/**
	 * Unlike setY, no bounds are applied to x.
	 */
	public void setX(float x){
		layoutParams.x = (int)x;
		setLayoutParams(layoutParams);
	}
	
	public float getX(){
		return layoutParams.x;
	}
	
	/**
	 * Clamps y to 0..heightPixels: with heightPixels 1920, y=-5 becomes 0 and y=2500 becomes 1920.
	 */
	public void setY(float y){
		layoutParams.y = clamp((int)y,0,displayMetrics.heightPixels);
		setLayoutParams(layoutParams);
	}
	
	public float getY(){
		return layoutParams.y;
	}
	
	/**
	 * Ignored while hidden, so the params of a detached window are left as they are.
	 */
	public void setPosition(float x, float y) {
		if (isShowing()) {
			setX(x);
			setY(y);
		}
	}
	
	/**
	 * The lower bound is applied first, so when a exceeds b the result is b.
	 */
	public static int clamp(int x, int a, int b) {
        return Math.min(Math.max(x, a), b);
    }
	
	/**
	 * Always stores the params, but pushes them to WindowManager only while the view has a window
	 * token, that is, while it is attached; update failures are swallowed.
	 */
	public void setLayoutParams(WindowManager.LayoutParams layoutParams) {
		this.layoutParams = layoutParams;
		if (this.layoutParams != null && contentView != null && contentView.getWindowToken() != null) {
			try {
				windowManager.updateViewLayout(contentView, this.layoutParams);
			} catch (Exception ignored) {
			}
		}
	}

	public View getContentView() {
		return contentView;
	}
}
