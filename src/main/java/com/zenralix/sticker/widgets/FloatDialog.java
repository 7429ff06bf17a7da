/*
 * Floating message dialog with up to two buttons, built on BaseFloatWindow. showDialog sets the
 * window to close on the home, recent apps and back keys, then shows it. It then fills in the
 * message and each button whose text is non-empty. Buttons only forward clicks to their listener,
 * so closing the dialog on a click is left to that listener.
 */
package com.zenralix.sticker.widgets;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenralix.sticker.R;

public class FloatDialog extends BaseFloatWindow {
	public static FloatDialog showDialog(Context context, String content, String primaryButtonText, final WindowButtonClickListener primaryButtonListener,
			String secondButtonText, final WindowButtonClickListener secondaryButtonListener, FloatWindowDismissListener dismissListener) {
		FloatDialog window = new FloatDialog(context);
		window.setDismissListener(dismissListener);
		// setFocusable creates the views, so the text views exist before setMessage below runs;
		// show() reuses them.
		window.setDismissOnHomeKey(true).setFocusable(true).setDismissOnRecentApps(true);
		window.show();
		window.setMessage(content);
		if (!TextUtils.isEmpty(primaryButtonText)) {
			window.setPrimaryButton(primaryButtonText, primaryButtonListener);
		}
		if (!TextUtils.isEmpty(secondButtonText)) {
			window.setSecondaryButton(secondButtonText, secondaryButtonListener);
		}
		return window;
	}

	private TextView titleView;

	private Button primaryButton;

	private Button secondaryButton;

	public FloatDialog(Context context) {
		super(context);
	}

	@Override
	public View createView(LayoutInflater layoutInflater) {
		// Inflated without a parent, so the window's size and placement come from
		// createLayoutParams.
		View view = layoutInflater.inflate(R.layout.float_dialog, null);
		titleView = (TextView) view.findViewById(R.id.title_view);
		primaryButton = (Button) view.findViewById(R.id.submit_button);
		secondaryButton = (Button) view.findViewById(R.id.cancel_button);
		return view;
	}

	public void setMessage(CharSequence message) {
		titleView.setText(message);
	}

	/**
	 * Reveals the button and replaces any previous click handler; a null listener leaves a visible
	 * button that does nothing.
	 */
	public void setPrimaryButton(String primaryButtonText, final WindowButtonClickListener listener) {
		primaryButton.setVisibility(View.VISIBLE);
		primaryButton.setText(primaryButtonText);
		primaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onButtonClick(FloatDialog.this, v);
				}
			}
		});
	}

	public void setSecondaryButton(String secondaryButtonText, final WindowButtonClickListener listener) {
		secondaryButton.setVisibility(View.VISIBLE);
		secondaryButton.setText(secondaryButtonText);
		secondaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onButtonClick(FloatDialog.this, v);
				}
			}
		});
	}

	@Override
	public WindowManager.LayoutParams createLayoutParams() {
		// A full-screen overlay window of phone type, centered and translucent, with the area
		// behind dimmed to 0.6; touches outside are reported to it.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.dimAmount = 0.6f;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		return layoutParams;
	}
}
