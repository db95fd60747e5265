package com.raltatia.datacollection.schedules;

/**
 * Description: A named periodic event with an additional offset.
 */
public class PeriodicEvent extends NamedEvent {

    private long offset;

    public PeriodicEvent(String name, long interval, long offset) {
        super(name, interval);
        // NamedEvent already sets PERIODIC, so this assignment leaves the kind unchanged.
        event = EventScheduler.Event.PERIODIC;
        this.offset = offset;
    }

    public long getOffset() {
        return offset;
    }

}
