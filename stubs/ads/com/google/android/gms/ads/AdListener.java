// Stand-in for the ads library's AdListener: the callback the app overrides, a no-op by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
