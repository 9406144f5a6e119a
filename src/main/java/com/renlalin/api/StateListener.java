package com.renlalin.api;

import com.renlalin.vpnsdk.AccountInfo;

/**
 * This listener will be invoked to return the current state of the account
 */
public interface StateListener {
    /**
     * This is called when the listener is successful
     */
    public void onStateChanged(AccountInfo info);
    /**
     * This is invoked when login-enabled changed
     */
    public void onEnabledChanged(boolean enabled_changed);


}
