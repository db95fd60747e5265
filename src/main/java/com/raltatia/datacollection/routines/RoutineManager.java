/*
 * Serves as the single entry point for routine setup at startup. It only delegates to
 * RoutineService.refreshRoutines, which brings monitors and alarms in line with the routines kept
 * so far.
 */
package com.raltatia.datacollection.routines;

/**
 * Description: Readies the routines when the collection service is created.
 */
public class RoutineManager {

    /**
     * Brings the monitors and alarms in line with the routines kept in this process: after a
     * process restart none are kept until collection registers them again, so receivers left
     * enabled by the earlier process are disabled.
     */
    public static void initialize() {
        RoutineService.refreshRoutines();
    }
}
