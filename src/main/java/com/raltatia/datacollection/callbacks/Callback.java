/*
 * Lets callers receive a Context on attach and adjust the OkHttpClient.
 */
package com.raltatia.datacollection.callbacks;

import okhttp3.OkHttpClient;

import android.content.Context;

public interface Callback {
    public void onAttach(Context context);

    OkHttpClient process(OkHttpClient client);
}
