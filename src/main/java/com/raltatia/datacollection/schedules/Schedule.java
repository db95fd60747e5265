package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: Base schedule holding a name and a list of events.
 */
public class Schedule implements Serializable{
    String name;
    /**
     * Starts empty; the builder-based subclasses replace it with the builder's own list.
     */
    List<Event> events = new ArrayList<Event>();
}
