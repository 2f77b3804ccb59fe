package com.mivivia.core.payments.googleplay;

import android.util.Log;

import org.json.JSONObject;

public class BillingUtils {
    /**
     * Always returns JSON; a failed field is logged and left out rather than thrown. payload goes
     * into packageId, whatever it holds.
     */
    public static String GetErrorJsonString(int responseCode, String payload, String message) {
        JSONObject errorDetals = new JSONObject();
        try {
            errorDetals.put("errorCode", responseCode);
            errorDetals.put("errorDescription", GetErrorCodeDescription(responseCode));
            errorDetals.put("packageId", payload);
            errorDetals.put("extraInfo", message);
        } catch (Exception e) {
            Log.e("BillingUtils", "Error parsing the error");
        }
        return errorDetals.toString();
    }

    /**
     * Maps billing response codes to text; any other code falls back to "Unknown error (n)", e.g.
     * 12 gives "Error: Unknown error (12)".
     */
    private static String GetErrorCodeDescription(int code) {
        String errorDescription;
        switch (code) {
            case -2:
                errorDescription = new StringBuilder().append("Error: ").append("Feature not supported").toString();
                break;
            case -1:
                errorDescription = new StringBuilder().append("Error: ").append("Service disconnected").toString();
                break;
            case 1:
                errorDescription = new StringBuilder().append("Error: ").append("User canceled").toString();
                break;
            case 2:
                errorDescription = new StringBuilder().append("Error: ").append("Service unavailable").toString();
                break;
            case 3:
                errorDescription = new StringBuilder().append("Error: ").append("Billing unavailable").toString();
                break;
            case 4:
                errorDescription = new StringBuilder().append("Error: ").append("Item unavailable").toString();
                break;
            case 5:
                errorDescription = new StringBuilder().append("Error: ").append("Developer error").toString();
                break;
            case 6:
                errorDescription = new StringBuilder().append("Error: ").append("Error").toString();
                break;
            case 7:
                errorDescription = new StringBuilder().append("Error: ").append("Item already owned").toString();
                break;
            case 8:
                errorDescription = new StringBuilder().append("Error: ").append("Item not owned").toString();
                break;
            default:
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Error: ");
                stringBuilder.append(String.format("Unknown error (%d)", new Object[]{Integer.valueOf(code)}));
                errorDescription = stringBuilder.toString();
                break;
        }
        return errorDescription;
    }
}
