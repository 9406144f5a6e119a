/*
 * Shared constants; accountDetailsKey names the preference that holds the stored account.
 */
package com.renlalin.vpnsdk;

public final class SdkConstants {
    public static String accountDetailsKey = "account_details";
    public static double threshold = 100000;
}
