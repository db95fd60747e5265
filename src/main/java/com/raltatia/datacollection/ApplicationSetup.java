/*
 * A singleton whose setUp runs one send cycle through a fresh SendAllRunner on the caller's
 * thread.
 */
package com.raltatia.datacollection;

import android.content.Context;

import com.raltatia.datacollection.sending.SendAllRunner;

/**
 * Description: Wiring of the SDK done when its collection service is created.
 */
public class ApplicationSetup {

    public static final ApplicationSetup instance = new ApplicationSetup();

    /**
     * Sends what is due (stored records, the daily report with its config refresh) at once; later
     * cycles follow the "daily" routine.
     */
    public void setUp(Context context) {
        // runSendCycle has finished by the time setUp returns.
        new SendAllRunner().runSendCycle();
    }
}
