/*
 * Shows alert dialogs through AlertDialog.Builder. The static helpers display a title, a message
 * and a single OK button that triggers no action. An instance collects a title and a message, then
 * optional positive and negative buttons, each bound to a caller code and a ChoiceCallback.
 * Buttons must be set before show, because the builder creates and displays the dialog only when
 * show is called. The instance itself is the click listener for both buttons and routes each press
 * to the matching callback, passing the stored code and a parameter of 0.
 */
package com.valvatra.WorkAudioBook.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valvatra.WorkAudioBook.R;

public final class ConfirmDialog implements DialogInterface.OnClickListener {

    public static void showMessage(Context context, int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.common_OK, null);
        builder.show();
    }

    public static void showMessage(Context context, int titleId, String messageText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageText);
        builder.setPositiveButton(R.string.common_OK, null);
        builder.show();
    }

    /**
     * Kept until show; each button setter registers on it, so calling a setter twice replaces that
     * button.
     */
    private AlertDialog.Builder builder;
    private ChoiceCallback positiveCallback;
    private ChoiceCallback negativeCallback;
    private int positiveCode;
    private int negativeCode;


    public ConfirmDialog(Context context, int titleId, int messageId) {
        builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
    }

    public ConfirmDialog(Context context, int titleId, String messageText) {
        builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageText);
    }

    /**
     * Stores the code and callback for onClick to report, then registers this object as the
     * button's listener.
     */
    public void setPositiveButton(int code, int captionId, ChoiceCallback callback) {
        this.positiveCode = code;
        this.positiveCallback = callback;
        this.builder.setPositiveButton(captionId, this);
    }

    public void setNegativeButton(int code, int captionId, ChoiceCallback callback) {
        this.negativeCode = code;
        this.negativeCallback = callback;
        this.builder.setNegativeButton(captionId, this);
    }

    public void show() {
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A press on a button with no callback does nothing beyond the builder's default dismissal
        // of the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE)
            if (positiveCallback != null) {
                positiveCallback.onAction(positiveCode, 0);
                return;
            }
        if (which == DialogInterface.BUTTON_NEGATIVE)
            if (negativeCallback != null) {
                negativeCallback.onAction(negativeCode, 0);
                return;
            }
    }
}
