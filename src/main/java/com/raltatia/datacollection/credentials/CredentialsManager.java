/*
 * Supplies the credentials lazily from one process-wide instance. Each getter calls load when its
 * own field is null. load is synchronized and returns early once all three fields are set;
 * otherwise it decodes the logo drawable and copies the decoder's values. A failed or partial
 * decode leaves fields null, so later getter calls decode again.
 */
package com.raltatia.datacollection.credentials;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.AppResources;
import com.raltatia.datacollection.helpers.Logger;

public class CredentialsManager implements CredentialsProvider {

  private CredentialsDecoder decoder;
  private String apiKey;
  private String clientId;
  private String clientSecret;

  private CredentialsManager() {
  }

  public static CredentialsManager getInstance(CredentialsDecoder decoder) {
    CredentialsManager manager = SingletonHolder.instance;
    // Every getInstance call replaces the decoder, so later loads use the decoder from the most
    // recent caller.
    manager.setDecoder(decoder);

    return manager;
  }

  private void setDecoder(CredentialsDecoder decoder) {
    this.decoder = decoder;
  }

  @Override
  public String getClientId() {
    if (clientId == null) {
      load(decoder);
    }

    return clientId;
  }

  @Override
  public String getClientSecret() {
    if (clientSecret == null) {
      load(decoder);
    }

    return clientSecret;
  }

  @Override
  public String getApiKey() {
    if (apiKey == null) {
      load(decoder);
    }

    return apiKey;
  }

  synchronized void load(CredentialsDecoder decoder) {

    if (apiKey != null && clientId != null && clientSecret != null) {
      Logger.log("Exceptions", "Everything is calculated, return");
      return;
    }

    Logger.log("Exceptions", "Start processing");
    int crashLogoId = getLogoResourceId();
    try {
      decoder.decodeResource(AppContext.context, crashLogoId);
    } catch (RuntimeException e) {
      // An image that holds no credentials leaves them null, so requests that need them fail.
      Logger.logError("Exceptions", e, "The credentials could not be read");
    }

    // Copied even after a caught exception, so values decoded before the failure are kept.
    clientId = decoder.getClientId();
    clientSecret = decoder.getClientSecret();
    apiKey = decoder.getApiKey();
  }

  private int getLogoResourceId() {
    return AppResources.Drawables.raltatia_logo;
  }

  private static final class SingletonHolder {
    /**
     * The holder class is initialised on first access, which creates exactly one instance.
     */
    private static final CredentialsManager instance = new CredentialsManager();
  }
}
