/*
 * Holds the result and message fields that ProductsResponse inherits.
 */
package com.renlalin.api;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {
    @SerializedName("result")
    public String result;
    @SerializedName("message")
    public String message;
}
