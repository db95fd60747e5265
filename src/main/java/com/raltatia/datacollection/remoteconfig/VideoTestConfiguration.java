/*
 * Holds one video test's settings read from a JSON object: an int probability and three strings. A
 * missing or unconvertible key, or a null object, gives 0 or "" instead of an exception, so
 * construction always completes. The setters can change the values afterwards.
 */
package com.raltatia.datacollection.remoteconfig;

import com.raltatia.datacollection.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTestConfiguration {

  private int probability;
  private String routine;
  private String resource;
  private String quality;

  public VideoTestConfiguration(JSONObject object) {
    probability = readInt(object, "probability");
    routine = readString(object, "routine");
    resource = readString(object, "resource");
    quality = readString(object, "quality");

    // Logged after all four fields are read, so it shows the final parsed values.
    Logger.log("VideoTestConfiguration", "VideoTestConfiguration() called with: object = [",
        toString(), "]");
  }

  public int getProbability() {
    return probability;
  }

  public String getRoutine() {
    return routine;
  }

  public String getResource() {
    return resource;
  }

  public String getQuality() {
    return quality;
  }

  public void setProbability(int probability) {
    this.probability = probability;
  }

  public void setRoutine(String routine) {
    this.routine = routine;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  public void setQuality(String quality) {
    this.quality = quality;
  }

  @Override
  public String toString() {
    return "VideoTestConfiguration{" +
        "probability=" + probability +
        ", routine='" + routine + '\'' +
        ", resource='" + resource + '\'' +
        ", quality='" + quality + '\'' +
        '}';
  }

  private int readInt(JSONObject object, String key) {
    int value;
    try {
      // org.json converts numeric strings and doubles, so "25" gives 25 and 2.7 gives 2.
      value = object.getInt(key);
    } catch (JSONException | NullPointerException exception) {
      value = 0;
    }
    return value;
  }

  private String readString(JSONObject object, String key) {
    String value;
    try {
      // Non-string values are converted, so a number 5 gives "5".
      value = object.getString(key);
    } catch (JSONException | NullPointerException exception) {
      value = "";
    }
    return value;
  }
}
