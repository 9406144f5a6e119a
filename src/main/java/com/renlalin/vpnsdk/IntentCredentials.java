/*
 * Copies the optional username and password extras of an Intent into a map under the keys USERNAME
 * and PASSWORD, which getParam reads back. It also declares a command handler interface, its
 * result of an integer code with an optional payload, and a command message of cmd and data that
 * Gson maps by field name.
 */
package com.renlalin.vpnsdk;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class IntentCredentials {
    private HashMap<String, String> params = new HashMap<String, String>();

    public IntentCredentials(Intent intent)
    {
        if (intent.hasExtra("username"))
        {
            params.put("USERNAME", intent.getStringExtra("username"));
        }
        if (intent.hasExtra("password"))
        {
            params.put("PASSWORD", intent.getStringExtra("password"));
        }

    }

    /**
     * Returns null for any key the constructor did not store, including when the intent lacked
     * that extra.
     */
    public String getParam(String name)
    {
        return params.get(name);
    }

     public interface CommandHandler {
        CommandResponse handle(int cmd, Object[] cmd_data);
    }

    public static final class CommandResponse {
        private int code;
        private Object payload;

        public CommandResponse(int result)
        {
            this.code = result;
            this.payload = null;
        }

        public CommandResponse(int result, Object payload)
        {
            this.code = result;
            this.payload = payload;
        }

        public final int getCode()
        {
            return this.code;
        }

        public final Object getPayload()
        {
            return this.payload;
        }
    }

    public class CommandMessage {

        @SerializedName("cmd")
        int cmd;

        @SerializedName("data")
        Map<String, Object> data;

    }
}
