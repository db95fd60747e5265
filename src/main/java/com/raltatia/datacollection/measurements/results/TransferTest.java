/*
 * Base for transfer tests: it holds the shared result and one listener, and its notify methods
 * pass result to that listener, doing nothing while none is set.
 */
package com.raltatia.datacollection.measurements.results;

public abstract class TransferTest {

    protected SpeedTestStats result;
    private TransferListener listener;

    protected void notifyCompleted() {
        if (listener != null) {
            listener.onCompleted(result);
        }
    }

    protected void notifyUpdated() {
        if (listener != null) {
            listener.onUpdated(result);
        }
    }

    protected void notifyStarted() {
        if (listener != null) {
            listener.onStarted(result);
        }
    }

    protected void notifyEnded() {
        if (listener != null) {
            listener.onEnded(result);
        }
    }

    /**
     * A null argument is ignored, so once a listener is set it cannot be cleared.
     */
    public void setListener(TransferListener listener) {
        if (listener!=null) {
            this.listener = listener;
        }
    }

    abstract void start(SpeedTestStats result);

    public interface TransferListener {

        void onStarted(SpeedTestStats result);

        void onCompleted(SpeedTestStats result);

        void onUpdated(SpeedTestStats result);

        void onEnded(SpeedTestStats result);
    }
}
