package app.security;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import org.apache.commons.io.FilenameUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * URL checks and a fatal error dialog.
 */

public abstract class UrlUtils {

    /**
     * Entries are lower case; isDownloadUrl lower-cases the extension before the lookup.
     */
    private static final List DOCUMENT_EXTENSIONS = Arrays.asList("pdf", "xls", "xlsx", "doc", "docx");
    /**
     * Closing the fatal dialog ends the process with status -1. The dialog and button arguments
     * are ignored.
     */
    private static void exitApp(DialogInterface dialog, int which) {
        System.exit(-1);
    }

    public static void showFatalErrorDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message)
                .setTitle(2131886300);

        builder.setPositiveButton(2131886161, (dialog, which) -> exitApp(dialog, which));
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        // Outside touches cannot dismiss the dialog, so dismissal has to go through a dialog
        // action.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Check weather the provided url is relevant to Microsoft Login
     * @param url, the url to check
     * @return true, the url is relevant to microsoft login, otherwise false
     */
    public static boolean isMicrosoftLoginUrl(String url) {
        final boolean viaMicroSoftLogin =
                url.startsWith("https://login.microsoftonline.com/") ||
                        url.startsWith("https://device.login.microsoftonline.com/") ||
                        url.startsWith("https://aad-bridge.company.example/") ||
                        url.startsWith("https://aad-bridge.company.example:") ||
                        url.startsWith("https://login.live.com/") ||
                        url.startsWith("https://aadcdn.msauth.net/") ||
                        url.startsWith("https://aadcdn.msftauthimages.net/") ||
                        url.startsWith("https://sts.company.example/");
        return viaMicroSoftLogin;
    }

    /**
     * Check weather the provided url is relevant to the corporate SSO.
     * @param url, the url to check
     * @return true, the url is relevant to the corporate SSO.
     */
    public static boolean isSsoUrl(String url) {
        final boolean viaCorporateSso =
                url.startsWith("https://bfed.company.example/") ||
                        url.startsWith("https://online.company.example/") ||
                        url.startsWith("https://login.company.example/");
        return viaCorporateSso;
    }

    /**
     * Check weather the provided url is relevant to DOWNLOAD REQUEST.
     * @param url, the url to check
     * @return true, the url is relevant to DOWNLOAD REQUEST.
     */

    public static boolean isDownloadUrl(String url) {
        try {
            final URL myDownloadUrl = new URL(url);
            final String extension = FilenameUtils.getExtension(myDownloadUrl.getPath()).toLowerCase();

            // A document extension alone is not enough; the URL must also start with one of the
            // two service paths.
            if (DOCUMENT_EXTENSIONS.contains(extension)) {
                return url.startsWith("https://assistant.company.example/rest/files/")
                        || url.startsWith("https://assistant.company.example/rest/storage/");
            }
        } catch (MalformedURLException mue) {
            // Malformed input is logged and treated as not a download.
            Log.w("Utils.java", "Error during checking download request", mue);
        }
        return false;
    }

    /**
     * Check weather the provided url is relevant to extra federation authentication.
     * @param url, the url to check
     * @return true, the URL is related to extra federation
     */
    public static boolean isExtraFedUrl(String url) {
        final boolean viaExtraFed =
                url.startsWith("https://extrafed.company.example/") ||
                        url.startsWith("https://ssoauth.company.example/");
        return viaExtraFed;
    }

    private static boolean isAppPage(String url) {
        final boolean appPage =
                !(url.equals("https://assistant.company.example/") ||
                        url.contains("login") ||
                        url.contains("userforgotpwd") ||
                        url.contains("userregister") ||
                        url.contains("useractivate") ||
                        url.contains("userresetpwd"));
        return appPage;
    }

    /**
     * Determines if the provided URL is an app page and should be loaded within the embedded web view.
     */
    public static boolean shouldLoadInApp(String url) {
        // Null is never loaded in the app. Sign-in and federation URLs are rejected even when
        // isAppPage accepts them.
        if (url != null && isAppPage(url)) {
            return !(isSsoUrl(url) || isExtraFedUrl(url) || isMicrosoftLoginUrl(url));
        } else {
            return false;
        }
    }
}
