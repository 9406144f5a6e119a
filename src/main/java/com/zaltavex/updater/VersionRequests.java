/*
 * Sends one uncached GET for the update text with Volley and passes the body to a VolleyCallback.
 * The constructor stores the context and link in static fields that the static Do_Async reads. A
 * VersionRequests must therefore be built before each call, and a later one replaces the earlier
 * values.
 */
package com.zaltavex.updater;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

@SuppressLint("StaticFieldLeak")
public class VersionRequests {

    private static Context ctx;
    private static String url;


    public VersionRequests(Context context, String urlpath) {
        ctx = context;
        url = urlpath;
    }



    public static String Do_Async(final VolleyCallback callback) {

        StringRequest jsonReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley delivers the response on the main thread, so the callback can build
                // dialogs directly.
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        //# This is so build not cached
        jsonReq.setShouldCache(false);

        final RequestQueue queue = Volley.newRequestQueue(ctx);
        // One check, one queue: its threads stop once the request is done.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
        queue.add(jsonReq);

        // Always returns null; the result arrives only through the callback.
        return null;
    }



}
