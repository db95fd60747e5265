package com.raltatia.datacollection.callbacks;

import a.v;

import android.content.Context;

public class DefaultCallback implements Callback {

    @Override
    public void onAttach(Context context) {

    }

    @Override
    public v process(v processedTest) {
        // Pass-through: returns the same instance, so callers see no change.
        return processedTest;
    }
}
