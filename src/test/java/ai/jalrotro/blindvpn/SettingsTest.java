/*
 * Checks the region quote in status and set_region, the disclosure gate and its persistence across
 * a relaunch, and how set_route and set_region normalise and validate their input, including that
 * a rejected value leaves the saved one in place.
 */
package ai.jalrotro.blindvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest extends PhoneTest {

    @Test
    public void statusQuotesRestrictedAndUnpricedRegionsAndListsMarketsInOrder() throws Exception {
        // At launch the quote is for US at 1200 cents a year.
        JSONObject us = send("status", "{}").getJSONObject("region_quote");
        assertEquals("US", us.getString("country"));
        assertEquals(1200, us.getInt("annual_usd_cents"));
        JSONArray markets = us.getJSONArray("markets");
        // Thirteen markets in a fixed order: ID first, GB seventh, SA last.
        assertEquals(13, markets.length());
        assertEquals("ID", markets.getJSONObject(0).getString("code"));
        assertEquals("GB", markets.getJSONObject(6).getString("code"));
        assertEquals("SA", markets.getJSONObject(12).getString("code"));

        // Lower-case ru is upper-cased; RU is on regulatory hold, so its price and band are 0 and
        // its label reads Hold.
        JSONObject ru = send("set_region", "{\"country\":\"ru\"}").getJSONObject("region_quote");
        assertEquals("RU", ru.getString("country"));
        assertTrue(ru.getBoolean("regulatory_hold"));
        assertEquals(0, ru.getInt("annual_usd_cents"));
        assertEquals(0, ru.getInt("band"));
        assertEquals("Hold", ru.getString("annual_local"));

        JSONObject de = send("set_region", "{\"country\":\"DE\"}").getJSONObject("region_quote");
        // DE gets no quote of its own: the reply is the US quote, with 1200 cents shown as $12/yr.
        assertEquals("US", de.getString("country"));
        assertFalse(de.getBoolean("regulatory_hold"));
        assertEquals("$12/yr", de.getString("annual_local"));
    }

    @Test
    public void disclosureIsRequiredUntilAcceptedAndSurvivesRestart() throws Exception {
        // accept_disclosure without accepted true is refused with the same disclosure_required
        // code as connect and toggle.
        assertEquals("disclosure_required", send("accept_disclosure", "{}").getString("error"));
        assertEquals("disclosure_required", send("connect", "{}").getString("error"));
        assertEquals("disclosure_required", send("toggle", "{}").getString("error"));
        JSONObject accepted = send("accept_disclosure", "{\"accepted\":true}");
        assertTrue(accepted.getBoolean("disclosure_accepted"));
        // Kept to check that the relaunch restores this same timestamp, not a new one.
        long at = accepted.getLong("disclosure_accepted_at_ms");
        assertTrue(at > 0);

        relaunch();
        JSONObject status = send("status", "{}");
        assertTrue(status.getBoolean("disclosure_accepted"));
        assertEquals(1, status.getInt("disclosure_version"));
        assertEquals(at, status.getLong("disclosure_accepted_at_ms"));
    }

    @Test
    public void routeMustBeOneTo48Characters() throws Exception {
        assertEquals("Tokyo", send("set_route", "{\"exit_node\":\"  Tokyo \"}").getString("exit_node"));
        assertEquals("invalid_input", send("set_route", "{\"exit_node\":\" \"}").getString("error"));
        // A name that is blank after trimming and a 49-character name are both refused.
        assertEquals("invalid_input", send("set_route", "{\"exit_node\":\"" + "x".repeat(49) + "\"}").getString("error"));
        // The rejected set_route calls left the earlier Tokyo in place.
        assertEquals("Tokyo", send("status", "{}").getString("exit_node"));
    }

    @Test
    public void regionIsNormalisedPersistedAndRestored() throws Exception {
        // Surrounding spaces are trimmed, the case is raised and uk is mapped to GB.
        assertEquals("GB", send("set_region", "{\"country\":\" uk \"}").getJSONObject("region_quote").getString("country"));
        // A three-letter code is refused.
        assertEquals("invalid_input", send("set_region", "{\"country\":\"USA\"}").getString("error"));
        relaunch();
        assertEquals("GB", send("status", "{}").getJSONObject("region_quote").getString("country"));
    }
}
