/*
 * The signed-in account's details as a plain mutable record: login email, VPN username and
 * password, plan name, due date, status, the free and debug flags and an expiry count. Gson
 * rebuilds it from stored JSON by matching field names, so renaming a field breaks reading of
 * values already saved.
 */
package com.renlalin.vpnsdk;

import com.google.gson.Gson;

/**
 * The logged-in account: the login email and the picked product's VPN credentials and plan.
 * AccountStorage keeps it as JSON.
 */
public final class AccountInfo {
    public String email;
    public String username;
    public String password;
    public String name;
    public String nextDueDate;
    public String status;
    public boolean free;
    public boolean debug;
    public long expiredTs;

    public AccountInfo(String email, String username, String password, String name, String nextDueDate,
                       String status, boolean free, boolean debug, long expiredTs) {
        this.email = email;
        this.username = username;
        this.password = password;
        this.name = name;
        this.nextDueDate = nextDueDate;
        this.status = status;
        this.free = free;
        this.debug = debug;
        this.expiredTs = expiredTs;
    }

    /**
     * Keys missing from the JSON leave their fields null, false or 0, and a null or empty string
     * gives null rather than an object, so callers must check the result.
     */
    public static AccountInfo fromJson(String json) {
        return new Gson().fromJson(json, AccountInfo.class);
    }
}
