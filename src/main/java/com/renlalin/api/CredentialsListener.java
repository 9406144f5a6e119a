package com.renlalin.api;

/**
 * This listener is designed to return the credentials
 */
public interface CredentialsListener {

    /**
     * This method is called upon listener
     */
    void onCredentials(String username, String password);


}
