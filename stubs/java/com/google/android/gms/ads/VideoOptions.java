// Stand-in for Google Mobile Ads' VideoOptions (an ad service this workplace can't reach). The
// stand-in serves no video, so the options are taken and not kept.
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
