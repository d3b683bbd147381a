/*
 * Part of the start's page stand-in: a Robolectric shadow of WebView (registered in
 * robolectric.properties) that keeps every script the activity evaluates, where ShadowWebView
 * keeps only the last. Those scripts are the page's events.
 */
package stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(script);
        }
    }
}
