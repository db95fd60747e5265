// A plain stand-in for the Play-services class MapStyleOptions, because the app's map code builds
// on the stand-in maps classes in place of the served maps library; it holds the style JSON text.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.util.Scanner;

public final class MapStyleOptions {

    private final String json;

    /**
     * Private here, unlike the real class, which has a public constructor taking the JSON.
     */
    private MapStyleOptions(String json) {
        this.json = json;
    }

    /**
     * Reads the raw resource as UTF-8 text; a missing resource throws Resources.NotFoundException.
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        Scanner scanner = new Scanner(context.getResources().openRawResource(resourceId), "UTF-8").useDelimiter("\\A");
        String json = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return new MapStyleOptions(json);
    }
}
