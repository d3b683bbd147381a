/*
 * WebView client that keeps the page from navigating anywhere and calls back into the activity
 * after each page has loaded.
 */
package app.pricing;

import ai.jalrotro.blindvpn.MainActivity;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PrivacyWebViewClient
extends WebViewClient {
    public final MainActivity activity;

    public PrivacyWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        if (webResourceRequest != null) {
            Uri url = webResourceRequest.getUrl();
            // Only an exact string match on the privacy URL is opened outside the app; every other
            // link is dropped.
            if (url != null && "https://app.example/privacy".equals(url.toString())) {
                this.activity.openPrivacyPolicyExternal();
            }
        }
        // every navigation is kept out of the WebView
        return true;
    }

    @Override
    public final void onPageFinished(WebView webView, String string) {
        super.onPageFinished(webView, string);
        // Runs after every finished page load, reloads included.
        this.activity.injectSessionCapability();
    }
}
