package com.raltatia.datacollection.helpers;

public class RequiredLibrariesChecker {
    /**
     * Any Exception thrown while constructing the class, or the linkage error of a missing
     * library, is logged and reported as false.
     */
    public static boolean isRequiredLibraryAvailable() {
        try {
            // Instantiating a class of the library fails if it is missing
            new com.thirdparty.library.base.RequiredLibrary();
            return true;
        } catch (Exception | LinkageError e) {
            Logger.logError("RequiredLibrariesChecker", e);
            return false;
        }
    }
}
