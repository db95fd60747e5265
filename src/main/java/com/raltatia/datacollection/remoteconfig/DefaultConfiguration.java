/*
 * A video test configuration with zero probability and empty routine, resource and quality, used
 * as the fallback.
 */
package com.raltatia.datacollection.remoteconfig;

public class DefaultConfiguration extends VideoTestConfiguration {

    public DefaultConfiguration () {
        super(null);
        this.setProbability(0);
        this.setRoutine("");
        this.setResource("");
        this.setQuality("");
    }
}
