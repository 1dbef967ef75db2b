package com.example.driver_app;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/** A progress indicator with a message, shown while a request is under way. */
public class LoadingDialog {
    private final Dialog dialog;
    private final TextView messageView;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCancelable(false);
        messageView = dialog.findViewById(R.id.loading_message);
    }

    public void show(String message) {
        messageView.setText(message);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
