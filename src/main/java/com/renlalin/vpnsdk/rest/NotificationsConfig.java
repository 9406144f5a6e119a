/*
 * Stores the notification schedule as a mutable record that Gson moves to and from JSON by field
 * name. Field initializers give empty strings, empty lists and zero times, so a newly made config
 * or one read from partial JSON starts from known values.
 */
package com.renlalin.vpnsdk.rest;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification schedule that NotificationScheduler keeps between launches. Times are Unix
 * seconds and intervals minutes; 0 means not set.
 */
public final class NotificationsConfig {
    public String app_status = "";
    public long expired_ts = 0L;
    public long next_request_ts = 0L;
    public long next_display_ts = 0L;
    public String next_display_url = "";
    public long first_request_after = 0L;
    public long after_launch_request = 0L;
    public List<String> special_request_events = new ArrayList<>();
    public List<String> skip_notifications = new ArrayList<>();
    public String trigger = "";
    public String last_alert = "";
    public long last_alert_ts = 0L;
    public long prev_display_ts = 0L;
    public long prev_request_ts = 0L;
    public int displayed_today = 0;
    public int displayed_total = 0;
    public String status_after_logout = "";

    /**
     * Gson calls the implicit no-argument constructor, so keys missing from the JSON keep the
     * initializer defaults above; only an explicit JSON null overwrites them with null.
     */
    public static NotificationsConfig fromJson(String json) {
        return new Gson().fromJson(json, NotificationsConfig.class);
    }

    /**
     * Gson leaves out null fields by default, so a field set to null is missing from the saved
     * text and reads back as its default.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
