/*
 * Builds the JSON error strings sent to Unity, with the keys errorCode, errorDescription,
 * packageId and extraInfo, and maps billing response codes to readable text.
 */
package com.mivivia.core.payments.googleplay;

import android.util.Log;

import org.json.JSONObject;

public class BillingUtils {
    /**
     * payload goes under packageId and may be a SKU, a purchase token, a list's text or an empty
     * string, depending on the caller.
     */
    public static String GetErrorJsonString(int responseCode, String payload, String message) {
        JSONObject errorDetails = new JSONObject();
        try {
            errorDetails.put("errorCode", responseCode);
            errorDetails.put("errorDescription", GetErrorCodeDescription(responseCode));
            errorDetails.put("packageId", payload);
            errorDetails.put("extraInfo", message);
        } catch (Exception e) {
            Log.e("BillingUtils", "Error parsing the error");
        }
        return errorDetails.toString();
    }

    /**
     * Gives a label for each billing response code from -2 to 8 except 0; 0 and any other value
     * fall to the default, so 12 gives "Error: Unknown error (12)".
     */
    private static String GetErrorCodeDescription(int code) {
        String errorDescription;
        switch (code) {
            case -2:
                errorDescription = "Error: Feature not supported";
                break;
            case -1:
                errorDescription = "Error: Service disconnected";
                break;
            case 1:
                errorDescription = "Error: User canceled";
                break;
            case 2:
                errorDescription = "Error: Service unavailable";
                break;
            case 3:
                errorDescription = "Error: Billing unavailable";
                break;
            case 4:
                errorDescription = "Error: Item unavailable";
                break;
            case 5:
                errorDescription = "Error: Developer error";
                break;
            case 6:
                errorDescription = "Error: Error";
                break;
            case 7:
                errorDescription = "Error: Item already owned";
                break;
            case 8:
                errorDescription = "Error: Item not owned";
                break;
            default:
                errorDescription = String.format("Error: Unknown error (%d)", code);
                break;
        }
        return errorDescription;
    }
}
