/*
 * A checked exception, so callers of AppContext.initialize must catch it or declare it.
 */
package com.raltatia.datacollection.credentials;

/**
 * Thrown when the SDK cannot be initialised, e.g. without a context.
 */
public class SdkNotInitialisedException extends Exception {

    public SdkNotInitialisedException(String message) {
        super(message);
    }
}
