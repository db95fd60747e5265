package com.google.android.gms.c;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

public class bc implements com.google.android.gms.location.b_2 {

    private static abstract class a_2 extends com.google.android.gms.location.g.a_2 {
        public a_2(com.google.android.gms.common.api.c googleApiClient) {
            super(googleApiClient);
        }

        /**
         * The failure result is the Status itself, so c(Status) hands back the same object it was
         * given.
         */
        public Status d(Status status) {
            return status;
        }

        @Override
        public com.google.android.gms.common.api.f c(Status status) {
            return d(status);
        }
    }

    private static class b_2 extends bg.a_2 {
        private final d.b_2<Status> a;

        public b_2(d.b_2<Status> statusResultHolder) {
            this.a = statusResultHolder;
        }

        /**
         * Passes on the Status taken from the callback argument to the holder given at
         * construction.
         */
        @Override
        public void a(bd statusResult) {
            this.a.a(statusResult.a());
        }
    }

    /**
     * Only an exception from k() becomes a null result, so callers must handle null; an exception
     * from g.a is not caught here.
     */
    @Override
    public Location a(com.google.android.gms.common.api.c googleApiClient) {
        bl client = com.google.android.gms.location.g.a(googleApiClient);
        Location location = null;
        try {
            location = client.k();
        } catch (Exception e) {
            // no last location available, null is returned
        }
        return location;
    }

    @Override
    public com.google.android.gms.common.api.d<Status> a(com.google.android.gms.common.api.c googleApiClient, final LocationRequest locationRequest, final com.google.android.gms.location.f locationListener, final Looper looper) {
        return googleApiClient.b(new a_2(googleApiClient) {

            protected void a(bl client) {
                // The anonymous call passes itself as the holder, so the Status reported back
                // through b_2 goes to this same call.
                bc.b_2 resultHolder = new bc.b_2(this);
                client.a(locationRequest, af.a(locationListener, bu.a(looper), com.google.android.gms.location.f.class.getSimpleName()), resultHolder);
            }

            @Override
            protected void b(com.google.android.gms.common.api.a_2.c client) {
                a((bl) client);
            }
        });
    }
}
