// Stand-in for Google Play services (not the real library): an API that a client is built with.
package com.google.android.gms.common.api;

public final class Api {
}
