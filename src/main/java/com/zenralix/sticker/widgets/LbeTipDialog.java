/*
 * Builds a tip dialog by inflating a layout and wrapping it in an AlertDialog, with chainable
 * setters that fill the title, message, content, icon and button texts. show() reads those texts
 * at call time to hide the empty parts, so the setters must run before it. Button clicks and key
 * events go to one OnDialogClickListener, which receives the AlertDialog; the buttons do not
 * dismiss it themselves. When the dialog appears, the window root is made transparent and the icon
 * is resized to a 300:208 aspect.
 */
package com.zenralix.sticker.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenralix.sticker.R;
import com.zenralix.sticker.utility.ViewUtils;

public class LbeTipDialog implements View.OnClickListener {

    private Button positiveButton;
    private Button negativeButton;
    private final TextView contentView;
    private TextView titleView;
    private TextView messageView;
    private ImageView closeButton;
    private RelativeLayout titleLayout;
    private ImageView iconView;
    /**
     * Built once in the constructor; every setter, show and dismiss act on this same instance.
     */
    private AlertDialog dialog;
    private OnDialogClickListener listener;

    public interface OnDialogClickListener {
        public void onNegativeClick(DialogInterface dialog);

        public void onPositiveClick(DialogInterface dialog);

        public boolean onKey2(DialogInterface dialog1, KeyEvent keyEvent);
    }

    public LbeTipDialog(Context context) {

        final View view = LayoutInflater.from(context).inflate(R.layout.lbe_tip_dialog, null, false);
        positiveButton = (Button) view.findViewById(R.id.lbetipdialog_positive_button);
        negativeButton = (Button) view.findViewById(R.id.lbetipdialog_negative_button);
        contentView = (TextView) view.findViewById(R.id.lbetipdialog_content);
        titleView = (TextView) view.findViewById(R.id.title);
        messageView = (TextView) view.findViewById(R.id.lbetipdialog_message);
        closeButton = (ImageView) view.findViewById(R.id.lbetipdialog_close_button);
        titleLayout = (RelativeLayout) view.findViewById(R.id.lbetipdialog_title_layout);
        iconView = (ImageView) view.findViewById(R.id.lbetipdialog_icon);

        // Only these two buttons route to onClick; the close button gets its own listener through
        // setCloseClickListener.
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialog = builder.setView(view).create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // With no listener, false lets the dialog handle the key as usual. The AlertDialog
                // field is passed instead of the callback's own dialogInterface argument.
                return listener == null ? false : listener.onKey2(dialog, keyEvent);
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (view.getRootView() != null) {
                    // Clears the window root's background, so only what the inflated layout draws
                    // itself is visible.
                    view.getRootView().setBackgroundResource(android.R.color.transparent);
                }
                if (iconView != null) {
                    ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
                    // The cast assumes the icon's parent in the layout is a FrameLayout; any other
                    // parent type throws ClassCastException here.
                    android.widget.FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) layoutParams;
                    Rect rect = new Rect();
                    ViewUtils.getScreenBounds(iconView, rect);
                    int screenWidth = rect.right - rect.left;
                    flp.width = screenWidth;
                    // Multiplying before dividing keeps integer precision: a width of 1080 gives
                    // 1080*208/300 = 748 (748.8 truncated).
                    flp.height = screenWidth * 208 / 300;
                    iconView.setLayoutParams(flp);
                }
            }
        });
    }


    /**
     * The key and click handlers read this field when an event arrives, so it can be set or
     * replaced after construction; null turns the callbacks off.
     */
    public LbeTipDialog setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        this.listener = onDialogClickListener;
        return this;
    }

    public void show() {

        //未设置title 隐藏
        if ((titleView.getText() == null || titleView.getText().length() == 0)) {
            titleLayout.setVisibility(View.GONE);
        }

        //未设置positive 隐藏
        boolean positveNull = false;
        // A positive button whose text is unset, null or empty is hidden, and positveNull records
        // this for the negative button's margin below.
        if (positiveButton != null && (positiveButton.getText() == null || positiveButton.getText().length() == 0)) {
            positiveButton.setVisibility(View.GONE);
            positveNull = true;
        }


        //没有positve 按钮,nagetive 按钮减小margin
        if (negativeButton != null) {
            if (negativeButton.getText() == null || negativeButton.getText().length() == 0) {
                negativeButton.setVisibility(View.GONE);
            } else {
                if (positveNull) {
                    // The cast assumes the buttons sit in a LinearLayout. Zeroing the left margin
                    // removes the spacing a lone negative button would otherwise keep from the
                    // hidden positive one.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
                    layoutParams.leftMargin = 0;
                    negativeButton.setLayoutParams(layoutParams);
                }
            }
        }

        // These checks only ever set GONE, and nothing here sets the views back to VISIBLE, so
        // text set after an earlier show() does not bring hidden parts back.
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }


    @Override
    public void onClick(View v) {
        // Any other view id is ignored. The listener must call dismiss itself if a click should
        // close the dialog.
        switch (v.getId()) {
            case R.id.lbetipdialog_negative_button:
                if (listener != null) {
                    listener.onNegativeClick(dialog);
                }
                break;
            case R.id.lbetipdialog_positive_button:
                if (listener != null) {
                    listener.onPositiveClick(dialog);
                }
                break;
        }
    }

    public LbeTipDialog setContent(String content) {
        if (contentView != null) {
            contentView.setText(content);
        }
        return this;
    }

    public LbeTipDialog setMessage(CharSequence message) {
        if (messageView != null) {
            messageView.setText(message);
            // The message view is made visible even when the message is null or empty.
            messageView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * A null or empty title makes show() hide the whole title layout.
     */
    public LbeTipDialog setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
        return this;
    }

    public LbeTipDialog setIcon(int resId) {
        if (iconView != null) {
            iconView.setImageResource(resId);
            iconView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public LbeTipDialog setNegativeText(String text) {
        if (negativeButton != null) {
            negativeButton.setText(text);
        }
        return this;
    }

    public LbeTipDialog setPositiveText(String text) {
        if (positiveButton != null) {
            positiveButton.setText(text);
        }
        return this;
    }

    public LbeTipDialog setCancelable(boolean flag) {
        if (dialog != null) {
            dialog.setCancelable(flag);
        }
        return this;
    }

    public LbeTipDialog setCanceledOnTouchOutside(boolean cancel) {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
        return this;
    }

    public LbeTipDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
        return this;
    }

    public LbeTipDialog setCloseClickListener(View.OnClickListener listener) {

        // A null listener is ignored and the close button keeps the layout's visibility; a
        // non-null one also shows it.
        if (closeButton != null && listener != null) {
            closeButton.setOnClickListener(listener);
            closeButton.setVisibility(View.VISIBLE);
        }

        return this;
    }
}
