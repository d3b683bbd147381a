/*
 * Checks a fresh launch: the page is bundled HTML loaded under the app's base URL and calls
 * BlindNative.invoke, the first recorded event sets window.__BLIND_CAP__ to the capability, and
 * the first status request, sequence 1, answers ok and disconnected.
 */
package ai.jalrotro.blindvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class AppStartTest extends PhoneTest {

    @Test
    public void startLoadsBundledPageInjectsTokenAfterLoadAndAnswersStatus() throws Exception {
        assertEquals("https://app.example/", shadowOf(phone.page).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(phone.page).getLastLoadDataWithBaseURL().data.contains("BlindNative.invoke"));
        assertTrue(phone.events().get(0).startsWith("window.__BLIND_CAP__='" + phone.cap + "'"));
        JSONObject status = send("status", "{}");
        assertTrue(status.getBoolean("ok"));
        assertEquals("disconnected", status.getString("state"));
        assertEquals(1, status.getLong("seq"));
    }
}
