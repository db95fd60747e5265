/*
 * Reads the integer content.metaId from a configuration JSON. A missing "content" object, a
 * missing or non-numeric metaId, or a null object all give -1, which differs from any real local
 * id and so counts as a change.
 */
package com.raltatia.datacollection.remoteconfig;

import com.raltatia.datacollection.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigMetaIdExtractor {

  public RemoteConfigMetaIdExtractor() {
    Logger.log("RemoteConfigurationMeta", "RemoteConfigurationMetaIdExtractor() called");
  }

  public int extractMetaId(JSONObject jsonObject) {
    int metaId;
    try {
      JSONObject contentObject = jsonObject.getJSONObject("content");
      metaId = contentObject.getInt("metaId");
    } catch (JSONException | NullPointerException exception) {
      metaId = -1;
    }
    return metaId;
  }
}
