/*
 * Checks GetErrorJsonString's JSON. The code, packageId and extraInfo come back unchanged, and
 * code 4 gets its own description. Unknown code 12 falls back to a generic text with the number in
 * parentheses.
 */
package com.mivivia.core.payments.googleplay;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest {

    @Test
    public void errorJsonNamesKnownCodesAndFallsBackForUnknownOnes() throws Exception {
        JSONObject known = new JSONObject(BillingUtils.GetErrorJsonString(4, "com.example.coins", "extra"));
        assertEquals(4, known.getInt("errorCode"));
        assertEquals("Error: Item unavailable", known.getString("errorDescription"));
        assertEquals("com.example.coins", known.getString("packageId"));
        assertEquals("extra", known.getString("extraInfo"));
        assertEquals("Error: Unknown error (12)", new JSONObject(BillingUtils.GetErrorJsonString(12, "", "")).getString("errorDescription"));
    }
}
