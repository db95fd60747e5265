/*
 * Adds nothing to the base endpoint, so its upload is the plain POST that UploadProvider opens.
 */
package com.raltatia.datacollection.measurements.results;

/**
 * Akamai upload endpoint. CdnUploadTest sets the chunk size on its connection and reads the
 * response.
 */
class AkamaiUploadProvider extends UploadProvider {

    AkamaiUploadProvider(String url) {
        super(url);
    }
}
