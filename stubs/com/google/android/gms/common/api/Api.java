// Stand-in for Google Play services' Api key (play-services-base, not served here): stands, by its identity,
// for an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
