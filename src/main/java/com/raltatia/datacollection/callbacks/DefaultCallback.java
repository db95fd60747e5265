/*
 * onAttach ignores the Context, and process returns the given client unchanged.
 */
package com.raltatia.datacollection.callbacks;

import okhttp3.OkHttpClient;

import android.content.Context;

public class DefaultCallback implements Callback {

    @Override
    public void onAttach(Context context) {

    }

    @Override
    public OkHttpClient process(OkHttpClient client) {
        return client;
    }
}
