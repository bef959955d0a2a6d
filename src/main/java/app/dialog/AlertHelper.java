package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public abstract class AlertHelper {

    public static void showMessageDialog(Context context, String title, String msg) {
        // Only an AppCompatActivity host that is not destroyed can show a dialog. Any other context silently
        // drops the message.
        if ((!(context instanceof AppCompatActivity)) || ((AppCompatActivity) context).isDestroyed()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", (dialog, which) -> onDismissClicked(dialog, which));

        // Only one message dialog is kept open at a time
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        // The previous dialog is dismissed before this one is stored, so no showing dialog loses
        // its reference.
        currentDialog = builder.show();
    }

    /**
     * Clearing the shared reference keeps the next call from dismissing a dialog that is already
     * closed.
     */
    private static void onDismissClicked(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        currentDialog = null;
    }

    private static Dialog currentDialog;
}
