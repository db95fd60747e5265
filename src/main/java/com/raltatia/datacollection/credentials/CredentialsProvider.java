/*
 * Supplies three credential strings: the client id, the client secret and the API key.
 */
package com.raltatia.datacollection.credentials;

public interface CredentialsProvider {

  String getClientId();

  String getClientSecret();

  String getApiKey();
}
