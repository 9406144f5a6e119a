/*
 * Adds paging counts and client, domain and service identifiers to the base result and message.
 * The products key is read as one AccountDetails, whose own product list carries the entries.
 */
package com.renlalin.api;

import com.google.gson.annotations.SerializedName;

public final class ProductsResponse extends BaseResponse {
    @SerializedName("totalresults") public int totalResults;
    @SerializedName("startnumber") public int startNumber;
    @SerializedName("numreturned") public int numReturned;
    @SerializedName("products") public AccountDetails products;
    @SerializedName("clientid") public String clientId;
    @SerializedName("domain") public String domain;
    @SerializedName("pid") public String productId;
    @SerializedName("serviceid") public String serviceId;
    @SerializedName("debug") public String debug;
}
