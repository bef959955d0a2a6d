/*
 * Replaces the static result parser so chooser results become URI arrays in tests. Multi-item clip
 * data wins over the single data URI, and each clip item becomes one array element in clip order.
 */
package com.nokia.android.digitalassistant;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the WebView provider, which Robolectric lacks, in parsing a file chooser's result:
 * the picked URIs, or null when cancelled or nothing was picked.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        // Without clip data, the single data URI decides: one element if present, else null. A
        // result carrying neither yields null, never an empty array.
        if (clip == null) return data.getData() == null ? null : new Uri[]{data.getData()};
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        return uris;
    }
}
