/*
 * Keeps one AccountInfo in shared preferences under a single key. saveAccount turns it into JSON
 * with Gson and encrypts it with SimpleCrypto, loadAccount decrypts and parses it back, and
 * clearAccount drops it. All three methods use getPrefs, so they share one preferences file named
 * after the package.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public final class AccountStorage {
    /**
     * saveAccount and loadAccount both use this key, so data saved with one key value can only be
     * read back with the same value.
     */
    private static byte[] cipherKey =
     new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public static void saveAccount(Context context, AccountInfo accountInfo)
    {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            String data = SimpleCrypto.encrypt(cipherKey, new Gson().toJson(accountInfo));
            editor.putString(SdkConstants.accountDetailsKey, data);
            // apply writes in the background, so a failed write is not reported here; only
            // encryption or serialization errors reach the catch.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearAccount(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Putting null removes the key, so a later loadAccount finds nothing and returns null.
        editor.putString(SdkConstants.accountDetailsKey, null);
        editor.apply();
    }

    public static AccountInfo loadAccount(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        String data = prefs.getString(SdkConstants.accountDetailsKey, null);
        if(data != null)
        {
            try {
                // Any exception while decrypting or parsing counts as no saved account, the same
                // as a missing key.
                return AccountInfo.fromJson(SimpleCrypto.decrypt(cipherKey, data));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
