// Stand-in for the ads library's AdRequest (the library is not rebuilt): an empty request, no network.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
