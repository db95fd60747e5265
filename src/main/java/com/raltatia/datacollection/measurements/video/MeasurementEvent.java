/*
 * A named event with optional integer parameters and a time fixed at construction, turned into a
 * JSONObject by toJson. toJson writes NAME and TIME, then each parameter under its own key. JSON
 * errors are logged rather than thrown, so toJson always returns an object, possibly partly
 * filled.
 */
package com.raltatia.datacollection.measurements.video;

import android.os.SystemClock;

import com.raltatia.datacollection.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementEvent
{
    private String name = "";
    private EventParameter[] parameters = null;
    private long timeMs = -1;

    public MeasurementEvent(String event, EventParameter[] eventParameters, long sinceStart) {
        name = event;
        parameters = eventParameters;
        // A start of 0 records time 0; otherwise the time is uptime elapsed since the start, e.g.
        // a start of 10000 read at uptime 12500 gives 2500.
        timeMs = (sinceStart == 0) ? 0 : SystemClock.uptimeMillis() - sinceStart;
    }

    boolean hasParameters()
    {
        return parameters != null;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();

        try
        {
            json.put("NAME", name.toString());
            json.put("TIME", timeMs);

            if (hasParameters()) addParameters(json);
        }
        catch (JSONException e)
        {
            Logger.logError("Event", e);
        }

        return json;
    }


    private void addParameters(JSONObject json)
    {
        // Each put has its own guard, so one bad parameter does not drop the rest. A key equal to
        // NAME, TIME or an earlier key overwrites that value, a null value removes the key and a
        // null key is logged and skipped.
        for (EventParameter parameter : parameters)
        {
            try
            {
                json.put(parameter.getKey(), parameter.getValue());
            }
            catch (JSONException e)
            {
                Logger.logError("Event", e);
            }
        }
    }

    static class EventParameter
    {
        private String key;
        private Integer value;

        EventParameter(String name, Integer tag) {
            key = name;
            value = tag;
        }

        public String getKey() {
            return key;
        }

        public Integer getValue() {
            return value;
        }
    }
}
