package com.raltatia.datacollection.helpers;

public class RequiredLibrariesChecker {
    /**
     * Any Exception thrown while constructing the class is logged and reported as false.
     */
    public static boolean isRequiredLibraryAvailable() {
        try {
            // Instantiating a class of the library fails if it is missing
            new com.thirdparty.library.base.RequiredLibrary();
            return true;
        } catch (Exception e) {
            Logger.logError("RequiredLibrariesChecker", e);
            return false;
        }
    }
}
