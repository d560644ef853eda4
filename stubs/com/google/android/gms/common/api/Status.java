// Stand-in for Play services' Status: the status code of a call.
package com.google.android.gms.common.api;

public record Status(int getStatusCode) {
}
