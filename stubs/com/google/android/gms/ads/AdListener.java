// Stand-in for Google Mobile Ads' ad listener: the one event that the project handles.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
