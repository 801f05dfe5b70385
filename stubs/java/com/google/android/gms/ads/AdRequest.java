// Stand-in for Google Mobile Ads' AdRequest (an ad service this workplace can't reach).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
