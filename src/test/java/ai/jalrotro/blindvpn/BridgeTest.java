/*
 * Feeds hand-built envelopes straight to the bridge's invoke method and checks each rejection code
 * it returns (invalid_length, invalid_input, auth_failed and replay_detected), as well as which
 * failures use up a sequence number.
 */
package ai.jalrotro.blindvpn;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class BridgeTest extends PhoneTest {

    private String error(String envelope) throws Exception {
        return new JSONObject(phone.bridge.invoke(envelope)).getString("error");
    }

    /**
     * Builds the envelope by plain concatenation with no escaping, so cap and cmd must not hold
     * quotes or backslashes.
     */
    private String envelope(String cap, long seq, String cmd) {
        return "{\"cap\":\"" + cap + "\",\"seq\":" + seq + ",\"cmd\":\"" + cmd + "\"}";
    }

    @Test
    public void lengthIsCheckedBeforeAnythingElse() throws Exception {
        assertEquals("invalid_length", error(""));
        String padded = envelope(phone.cap, 1, "status");
        // Drops the closing brace and appends a 2048-character pad field, so the envelope is still
        // valid JSON with a correct capability and is rejected on size alone.
        padded = padded.substring(0, padded.length() - 1) + ",\"pad\":\"" + "x".repeat(2048) + "\"}";
        assertEquals("invalid_length", error(padded));
        // 700 three-byte characters pass the char count but not the byte count.
        assertEquals("invalid_length", error("\u20ac".repeat(700)));
    }

    @Test
    public void malformedJsonAndUnknownCommandsAreInvalidInput() throws Exception {
        assertEquals("invalid_input", error("{not json"));
        assertEquals("invalid_input", error(envelope(phone.cap, 1, "reboot")));
    }

    @Test
    public void wrongCapabilityFailsWithoutUsingTheSequence() throws Exception {
        assertEquals("auth_failed", error(envelope("0".repeat(64), 1, "status")));
        assertEquals("auth_failed", error(envelope(phone.cap.substring(1), 1, "status")));
        // Sequence 1 still succeeds after the two failed attempts, so a capability failure
        // consumes no sequence; the upper-cased capability is accepted too.
        JSONObject status = new JSONObject(phone.bridge.invoke(envelope(phone.cap.toUpperCase(), 1, "status")));
        assertEquals(true, status.getBoolean("ok"));
    }

    @Test
    public void repeatedOrMissingSequenceIsReplay() throws Exception {
        assertEquals(true, new JSONObject(phone.bridge.invoke(envelope(phone.cap, 5, "status"))).getBoolean("ok"));
        assertEquals("replay_detected", error(envelope(phone.cap, 5, "status")));
        // Sequence 4 is below the last accepted 5, so sequences must rise, not just differ.
        assertEquals("replay_detected", error(envelope(phone.cap, 4, "status")));
        assertEquals("replay_detected", error("{\"cap\":\"" + phone.cap + "\",\"cmd\":\"status\"}"));
        // An unknown command still uses up its sequence number.
        assertEquals("invalid_input", error(envelope(phone.cap, 6, "reboot")));
        assertEquals("replay_detected", error(envelope(phone.cap, 6, "status")));
    }
}
