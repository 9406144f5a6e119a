/*
 * Gson maps one service entry of an account reply onto these public fields, covering order,
 * billing, server placement, credentials, usage limits and suspension settings. AccountDetails
 * holds a list of them.
 */
package com.renlalin.api;

import com.google.gson.annotations.SerializedName;
import com.renlalin.vpnsdk.IntentCredentials;

public final class ServiceProduct {
    /**
     * Numeric ids such as id, clientid, orderid and pid are ints, while subscriptionid and
     * serverid stay text.
     */
    @SerializedName("id") public int id;
    @SerializedName("clientid") public int clientId;
    @SerializedName("subscriptionid") public String subscriptionId;
    @SerializedName("orderid") public int orderId;
    @SerializedName("pid") public int productId;
    @SerializedName("regdate") public String regDate;
    @SerializedName("name") public String name;
    @SerializedName("translated_name") public String translatedName;
    @SerializedName("groupname") public String groupName;
    @SerializedName("translated_groupname") public String translatedGroupName;
    @SerializedName("domain") public String domain;
    @SerializedName("dedicatedip") public String dedicatedIp;
    @SerializedName("serverid") public String serverId;
    @SerializedName("servername") public String serverName;
    @SerializedName("serverip") public String serverIp;
    @SerializedName("serverhostname") public String serverHostname;
    @SerializedName("suspensionreason") public String suspensionReason;
    @SerializedName("firstpaymentamount") public String firstPaymentAmount;
    @SerializedName("recurringamount") public String recurringAmount;
    @SerializedName("paymentmethod") public String paymentMethod;
    @SerializedName("paymentmethodname") public String paymentMethodName;
    @SerializedName("billingcycle") public String billingCycle;
    /**
     * Read as a long rather than as text like the other dates, so the JSON value must hold a whole
     * number.
     */
    @SerializedName("expired_ts") public long expiredTs;
    @SerializedName("nextduedate") public String nextDueDate;
    @SerializedName("status") public String status;
    @SerializedName("username") public String username;
    @SerializedName("password") public String password;
    @SerializedName("assignedips") public String assignedIps;
    @SerializedName("ns1") public String ns1;
    @SerializedName("ns2") public String ns2;
    /**
     * Usage and limit counts are ints, so a value with a fraction or outside int range makes Gson
     * reject the whole reply.
     */
    @SerializedName("diskusage") public int diskUsage;
    @SerializedName("disklimit") public int diskLimit;
    @SerializedName("bwusage") public int bwUsage;
    @SerializedName("bwlimit") public int bwLimit;
    @SerializedName("lastupdate") public String lastUpdate;
    @SerializedName("promoid") public String promoId;
    /**
     * The JSON keys keep the spelling "overide", so the Java field can be renamed but the
     * annotation text must stay as it is.
     */
    @SerializedName("overideautosuspend") public int overrideAutoSuspend;
    @SerializedName("overidesuspenduntil") public String overrideSuspendUntil;
    @SerializedName("notes") public String notes;
    /**
     * Custom fields and config options are both parsed into IntentCredentials, so their JSON shape
     * must match that class.
     */
    @SerializedName("customfields") public IntentCredentials customFields;
    @SerializedName("configoptions") public IntentCredentials configOptions;
}
