// Stand-in for Play services' Scope: a token that names a permission a client asks for.
package com.google.android.gms.common.api;

public final class Scope {
}
