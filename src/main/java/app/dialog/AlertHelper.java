package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.b_2;
import androidx.appcompat.app.c_2;

public abstract class AlertHelper {

    public static void showMessageDialog(Context context, String title, String msg) {
        // Only a c_2 host that is not destroyed can show a dialog. Any other context silently
        // drops the message.
        if ((!(context instanceof c_2)) || ((c_2) context).isDestroyed()) {
            return;
        }

        b_2.a_2 builder = new b_2.a_2(context);
        builder.n(title);
        builder.h(msg);
        builder.k("OK", (dialog, which) -> onDismissClicked(dialog, which));

        // Only one message dialog is kept open at a time
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        // The previous dialog is dismissed before this one is stored, so no showing dialog loses
        // its reference.
        currentDialog = builder.o();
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
