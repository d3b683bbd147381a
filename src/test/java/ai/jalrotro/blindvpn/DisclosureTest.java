/*
 * Exercises the disclosure dialog that requestVpnConsentAndStart shows and the page's navigation
 * handling: accepting saves version and time and moves on to an activity started for result,
 * declining or opening the policy accepts nothing, and the page's WebViewClient keeps every
 * navigation out of the WebView.
 */
package ai.jalrotro.blindvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DisclosureTest extends PhoneTest {

    private AlertDialog showDialog() {
        phone.activity.requestVpnConsentAndStart();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so that work the click posted has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertOpened(String url) {
        // getNextStartedActivity takes the oldest recorded start off the list, so each call checks
        // a different intent.
        Intent opened = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    @Test
    public void acceptingTheDialogPersistsAndGoesOnToVpnConsent() throws Exception {
        click(showDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.activity.disclosureAccepted);
        assertEquals(1, phone.activity.passStore.prefs.getInt("disclosure_ver", 0));
        // Only checks that a time was stored; the default 0 stands for absent.
        assertTrue(phone.activity.passStore.prefs.getLong("disclosure_ts", 0) > 0);
        // The accepted path goes on to an activity started for result with request code 9401.
        assertEquals(9401, shadowOf(phone.activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void declineOnlyDismisses() {
        AlertDialog dialog = showDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(phone.activity.disclosureAccepted);
        // Declining starts nothing, not even the policy page.
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
    }

    @Test
    public void privacyPolicyButtonOpensPolicyOutsideTheApp() {
        click(showDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertOpened("https://service.example/privacy");
        assertFalse(phone.activity.disclosureAccepted);
    }

    @Test
    public void pagePrivacyLinkOpensPolicyAndEveryNavigationStaysOut() {
        WebViewClient client = shadowOf(phone.page).getWebViewClient();
        // Returning true means the WebView does not load the URL itself; the app's own privacy
        // path is sent to the external policy page instead.
        assertTrue(client.shouldOverrideUrlLoading(phone.page, request("https://app.example/privacy")));
        assertOpened("https://service.example/privacy");
        assertTrue(client.shouldOverrideUrlLoading(phone.page, request("https://elsewhere.example/")));
        // Any other URL is also kept out of the WebView but opens nothing.
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
    }

    private static WebResourceRequest request(String url) {
        // A minimal request describing a tapped main-frame GET with no headers; getUrl carries the
        // URL under test.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
