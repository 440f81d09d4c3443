/*
 * Builder gathers the message, the two button texts, their listeners and three flags. show then
 * builds the dialog from R.layout.ella_dialog, binds both buttons through bindButton and applies
 * the flags before showing it. Nothing is built until show, and each call to show builds a fresh
 * dialog from the Builder's current values.
 */
package com.quanozo.saassdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A message with an OK and a cancel button; either button closes the dialog before its listener
 * runs.
 */
class EllaDialog extends Dialog {

    /**
     * Private, so a dialog comes only from Builder.show.
     */
    private EllaDialog(Context context) {
        super(context);
    }

    static class Builder {
        private final Context context;
        private CharSequence messageText;
        private CharSequence okText;
        private CharSequence cancelText;
        /**
         * All three flags start true: unless set otherwise, the back key and an outside touch
         * close the dialog, and the divider shows.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private boolean defaultLine = true;
        /**
         * Either listener may stay null; its button then only closes the dialog.
         */
        private DialogInterface.OnClickListener okListener;
        private DialogInterface.OnClickListener cancelListener;

        private Builder(Context context) {
            this.context = context;
        }

        static Builder with(Context context) {
            return new Builder(context);
        }

        Builder setMessageText(CharSequence text) {
            messageText = text;
            return this;
        }

        Builder setOkText(CharSequence text) {
            okText = text;
            return this;
        }

        Builder setCancelText(CharSequence text) {
            cancelText = text;
            return this;
        }

        Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        Builder setCanceledOnTouchOutside(boolean cancel) {
            canceledOnTouchOutside = cancel;
            return this;
        }

        /**
         * Shows the divider line between the two buttons, or hides it.
         */
        Builder setDefaultLine(boolean show) {
            defaultLine = show;
            return this;
        }

        Builder setOnOkClickListener(DialogInterface.OnClickListener listener) {
            okListener = listener;
            return this;
        }

        Builder setOnCancelClickListener(DialogInterface.OnClickListener listener) {
            cancelListener = listener;
            return this;
        }

        EllaDialog show() {
            EllaDialog dialog = new EllaDialog(context);
            // Android requires window features to be requested before setContentView, or
            // requestWindowFeature throws, so this order must stay.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The layout must hold views with the ids ella_dialog_message, ella_dialog_ok,
            // ella_dialog_cancel and ella_dialog_line, since the lookups below use each of them.
            dialog.setContentView(R.layout.ella_dialog);
            ((TextView) dialog.findViewById(R.id.ella_dialog_message)).setText(messageText);
            // which is passed on to the listener, so one listener set on both buttons can tell
            // BUTTON_POSITIVE from BUTTON_NEGATIVE.
            bindButton(dialog, R.id.ella_dialog_ok, okText, okListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, R.id.ella_dialog_cancel, cancelText, cancelListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.findViewById(R.id.ella_dialog_line).setVisibility(defaultLine ? View.VISIBLE : View.GONE);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            // Shown last, so every setting is in place first; the shown dialog is returned so the
            // caller can dismiss it.
            dialog.show();
            return dialog;
        }

        private static void bindButton(EllaDialog dialog, int id, CharSequence text, DialogInterface.OnClickListener listener, int which) {
            Button button = dialog.findViewById(id);
            button.setText(text);
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
