/*
 * Runs one measurement on a thread that owns a Looper and keeps that thread busy until the
 * measurement finishes. run prepares a Looper if the thread has none, attaches the measurement,
 * and registers a listener whose onFinish quits that Looper. It then blocks in Looper.loop. A
 * ProgressMeasurement also gets a getRecord call posted to the same Looper after its update
 * interval.
 */
package com.raltatia.datacollection.execution;

import android.os.Handler;
import android.os.Looper;

import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.ListenableMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementListener;
import com.raltatia.datacollection.measurements.contracts.Measurement;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;
import com.raltatia.datacollection.measurements.contracts.TelephonyMeasurement;

public class RunMeasurementRunnable implements Runnable {

    private MeasurementContext measurement;

    public RunMeasurementRunnable(MeasurementContext measurement) {
        this.measurement = measurement;
    }

    @Override
    public void run() {

        Logger.log("RunMeasurementRunnable", "[run] Thread name: " + Thread.currentThread().getName());
        // Looper.prepare throws if the thread already has a Looper, hence the check.
        if(Looper.myLooper() == null){
            Looper.prepare();
        }
        // Must come before Looper.loop, which does not return until the Looper quits; setup placed
        // after it would never run.
        runMeasurement(measurement);
        Looper.loop();
    }

    private void runMeasurement(MeasurementContext measurement) {
        Logger.log("RunMeasurementRunnable", "run name ", measurement.getTrigger());
        Logger.log("RunMeasurementRunnable", "run measurement ", measurement.getMeasurement().getState());
        Logger.log("RunMeasurementRunnable", "run instruction time ", measurement.getInstructionTime());

        final Measurement measurementContract = measurement.getMeasurement();

        //we need to attach measurements beforehand
        if (TelephonyMeasurement.class.isAssignableFrom(measurementContract.getClass())) {
            ((TelephonyMeasurement) measurementContract).attachTelephony(measurement, null);
        } else {
            // Non-telephony measurements are attached with the context alone; telephony ones use
            // attachTelephony with a null second argument.
            measurementContract.attach(measurement);
        }

        // Captured here because onFinish may run on another thread, where Looper.myLooper would
        // return a different Looper or none.
        final Looper looper = Looper.myLooper();

        ((ListenableMeasurement) measurementContract).addListener(new MeasurementListener() {
            @Override
            public void onFinish() {
                Logger.log("RunMeasurementRunnable", "[onFinish]");
                ((ListenableMeasurement) measurementContract).removeListener(this);
                // The main Looper is never quit, since Looper.quit throws for it; only this
                // worker's Looper ends, which lets Looper.loop in run return.
                if (looper != null && looper != Looper.getMainLooper()) {
                    looper.quit();
                }
            }
        });

        // A progress measurement ends when its record is taken, its update interval after the
        // start; a run that a stop event ends sooner quits the looper and drops this.
        if (measurementContract instanceof ProgressMeasurement) {
            // The Handler runs the callback on this thread's Looper, getUpdateInterval
            // milliseconds after posting.
            new Handler(looper).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ProgressMeasurement) measurementContract).getRecord();
                }
            }, ((ProgressMeasurement) measurementContract).getUpdateInterval());
        }
    }
}
