/*
 * Loads a page from the app's assets in a full-screen WebView. The page is named by the WebUrl
 * extra, given without its .html suffix.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the local page (assets/<WebUrl>.html) named by the "WebUrl" extra; Back closes it. */
public class InAppBrowser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        // For example, a WebUrl of help loads assets/help.html.
        web.loadUrl("file:///android_asset/" + getIntent().getStringExtra("WebUrl") + ".html");
    }
}
