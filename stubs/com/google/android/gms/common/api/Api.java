// Stand-in for Play services' Api: a token that names an API to add to a client.
package com.google.android.gms.common.api;

public final class Api {
}
