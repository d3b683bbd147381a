package ai.jalrotro.blindvpn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

/** Each test starts on a freshly launched app and closes it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    protected Phone phone;

    @Before
    public void open() throws Exception {
        phone = new Phone();
    }

    @After
    public void close() {
        phone.close();
    }

    /** Closes the app and launches it again (a restart) with the given extras. */
    protected void relaunch(String... extras) throws Exception {
        phone.close();
        phone = new Phone(extras);
    }

    protected JSONObject send(String cmd, String payload) throws Exception {
        return new JSONObject(phone.send(cmd, payload));
    }
}
