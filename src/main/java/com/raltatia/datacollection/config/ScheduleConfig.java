/*
 * Holds one scheduler event plus a list of events, built through a Builder or the of() shortcut.
 * The built object keeps the Builder's own list, so entries added to that Builder after build()
 * also appear in the result's getItems().
 */
package com.raltatia.datacollection.config;

import com.raltatia.datacollection.schedules.EventScheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScheduleConfig implements Serializable {

  private EventScheduler.Event item;
  private List<EventScheduler.Event> items;

  /**
   * Stores item as the single event and its complement as the only list entry; item must be
   * non-null because getComplement() is called on it.
   */
  public static ScheduleConfig of(EventScheduler.Event item) {
    return builder()
        .withItem(item)
        .addItem(item.getComplement())
        .build();
  }

  public EventScheduler.Event getItem() {
    return this.item;
  }

  public List<EventScheduler.Event> getItems() {
    return this.items;
  }

  private ScheduleConfig() {
  }

  private ScheduleConfig(Builder builder) {
    this.item = builder.item;
    this.items = builder.items;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private EventScheduler.Event item;
    private List<EventScheduler.Event> items = new ArrayList<>();

    public Builder withItem(EventScheduler.Event item) {
      this.item = item;
      return this;
    }

    public Builder addItem(EventScheduler.Event item) {
      this.items.add(item);
      return this;
    }

    public ScheduleConfig build() {
      return new ScheduleConfig(this);
    }
  }
}
