package com.example.driver_app;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * One reusable message dialog: set what a message needs, then show(). Each show carries only what was set
 * for it; the next message starts again from an INFO message with no buttons, cancelable.
 */
public class MessageDialog {
    public enum MessageType { INFO, WARNING, ERROR }

    private static final int[] TYPE_COLORS = {R.color.info_color, R.color.warning_color, R.color.error_color};

    private final Dialog dialog;
    private final TextView titleView, messageView;
    private final Button confirmButton, cancelButton;
    private MessageType type;
    private String title, message, confirmText, cancelText;
    private Runnable confirmAction, cancelAction;
    private boolean cancelable;

    public MessageDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_message);
        titleView = dialog.findViewById(R.id.dialog_title);
        messageView = dialog.findViewById(R.id.dialog_message);
        confirmButton = dialog.findViewById(R.id.dialog_confirm);
        cancelButton = dialog.findViewById(R.id.dialog_cancel);
        clear();
    }

    public MessageDialog setType(MessageType type) {
        this.type = type;
        return this;
    }

    public MessageDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public MessageDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public MessageDialog setConfirmButton(String text, Runnable action) {
        confirmText = text;
        confirmAction = action;
        return this;
    }

    public MessageDialog setCancelButton(String text, Runnable action) {
        cancelText = text;
        cancelAction = action;
        return this;
    }

    public MessageDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public void show() {
        titleView.setBackgroundColor(ContextCompat.getColor(dialog.getContext(), TYPE_COLORS[type.ordinal()]));
        titleView.setText(title);
        messageView.setText(message);
        showButton(confirmButton, confirmText, confirmAction);
        showButton(cancelButton, cancelText, cancelAction);
        dialog.setCancelable(cancelable);
        dialog.show();
        clear();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private static void showButton(Button button, String text, Runnable action) {
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
    }

    private void clear() {
        type = MessageType.INFO;
        title = message = confirmText = cancelText = null;
        confirmAction = cancelAction = null;
        cancelable = true;
    }
}
