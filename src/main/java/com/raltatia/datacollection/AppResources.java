/*
 * Re-exports resource ids from the host app's generated R class under SDK-side names, so SDK code
 * refers only to AppResources.
 */
package com.raltatia.datacollection;

import meteor.test.and.grade.internet.connection.speed.R;

/**
 * The host app's resources that the SDK reads.
 */
public class AppResources {

    public static class Drawables {
        public static final int raltatia_logo = R.drawable.raltatia_logo;
    }

    public static class Raw {
        public static final int default_config = R.raw.default_config;
    }

    /**
     * The lower-case class name follows R's own string group.
     */
    public static class string {
        public static final int app_directory_name = R.string.app_directory_name;
    }
}
