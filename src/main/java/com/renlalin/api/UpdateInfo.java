/*
 * Holds one last_update number that Gson reads as a long.
 */
package com.renlalin.api;

import com.google.gson.annotations.SerializedName;

public final class UpdateInfo {
    @SerializedName("last_update")
    public long lastUpdate;
}
