/*
 * Implements ScheduledAction with start and cancel that do nothing; Event.initMonitor creates a
 * new instance each time REFRESH_BASE_ROUTINES resolves its monitor.
 */
package com.raltatia.datacollection.schedules;

public class RefreshBaseRoutines implements ScheduledAction {

    private static final String tag = RefreshBaseRoutines.class.getSimpleName();

    public RefreshBaseRoutines(){
    }

    @Override
    public void start() {
    }



    @Override
    public void cancel() {

    }


}
