/*
 * Gives access to a Bundle of values, as BundleCellSnapshot does.
 */
package com.raltatia.datacollection.bundles;

import android.os.Bundle;

public interface BundleProvider {
    Bundle getBundle();
}
