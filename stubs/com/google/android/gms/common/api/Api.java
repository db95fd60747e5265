// A plain stand-in for the Play-services class Api, because the served client library needs the
// Play services app; an Api only names a service that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
