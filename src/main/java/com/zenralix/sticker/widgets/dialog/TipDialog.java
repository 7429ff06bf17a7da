/*
 * Builds an AlertDialog whose content is a vertical LinearLayout: an optional image resource on
 * top, then either the caller's view or a padded TextView holding the message. The Builder only
 * stores settings through chained setters, and create() turns them into views, so a setter called
 * after create() leaves an already built dialog unchanged. show() is create() followed by showing
 * the result. A button is added only when its text was set to non-null; its listener may be null.
 */
package com.zenralix.sticker.widgets.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Alert dialog with an image on top of its content. The content is a caller's view or a message;
 * a button whose text is empty is not shown.
 */
public class TipDialog extends AlertDialog {

    /** A light dialog, whatever the screen's theme, so that the dark texts of its views read. */
    protected TipDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    public static class Builder {
        private final Context context;
        /**
         * 0 means no image, and create() then adds no image view.
         */
        private int iconId;
        /**
         * When set, this takes the place of the message, which is then ignored.
         */
        private View view;
        private CharSequence message;
        private boolean cancelable = true;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            // The text is resolved here through context.getText, so a missing resource fails at
            // this call, not in create().
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public TipDialog create() {
            // Each call builds a new dialog. With setView, call create() or show() only once per
            // Builder, because a view can have only one parent.
            TipDialog dialog = new TipDialog(context);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            if (iconId != 0) {
                ImageView iconView = new ImageView(context);
                iconView.setImageResource(iconId);
                iconView.setAdjustViewBounds(true);
                // Full width with wrapped height; adjustViewBounds lets the height follow the
                // image's aspect ratio.
                content.addView(iconView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (view != null) {
                content.addView(view);
            } else if (message != null) {
                // The dialog's context carries the light dialog theme, so the text takes that
                // theme's colours.
                TextView messageView = new TextView(dialog.getContext());
                // 16 dp in pixels, truncated; for example, density 2.0 gives 32. The bottom
                // padding is 0.
                int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
                messageView.setPadding(padding, padding, padding, 0);
                messageView.setText(message);
                content.addView(messageView);
            }
            dialog.setView(content);
            if (positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            // With false, the back key and outside touches do not close the dialog.
            dialog.setCancelable(cancelable);
            return dialog;
        }

        public TipDialog show() {
            TipDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
