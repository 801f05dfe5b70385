// Stand-in for Google Mobile Ads' AdLoader (an ad service this workplace can't reach). No network:
// it answers on the main looper, never inside loadAd. A well-formed ad unit id
// (ca-app-pub-<digits>/<digits>) gets a native ad served by AdMob Network, or by Meta Audience
// Network when the id ends in "/meta"; any other id fails with code 1.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdLoader {
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+(/meta)?");
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static int adsServed;

    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId == null ? "" : builder.adUnitId;
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener = new AdListener() {
        };

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /**
         * The options are dropped in this stub, whereas the real builder applies them to the ads
         * it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    /**
     * The request's contents are ignored here; the answer depends on the ad unit id alone.
     */
    public void loadAd(AdRequest request) {
        long requestedAt = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> answer(requestedAt));
    }

    private void answer(long requestedAt) {
        Matcher matcher = AD_UNIT_ID.matcher(adUnitId);
        if (!matcher.matches()) {
            adListener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: '" + adUnitId + "'"));
            return;
        }
        long latencyMillis = SystemClock.elapsedRealtime() - requestedAt;
        AdapterResponseInfo servedBy = matcher.group(1) != null
                ? new AdapterResponseInfo("11198165126854996598", "Meta Audience Network",
                        "com.google.ads.mediation.facebook.FacebookAdapter", latencyMillis)
                : new AdapterResponseInfo("", "AdMob Network",
                        "com.google.ads.mediation.admob.AdMobAdapter", latencyMillis);
        ResponseInfo responseInfo = new ResponseInfo(UUID.randomUUID().toString(), servedBy);
        // The number in the ad's headline comes from a static count that every loader shares and
        // nothing resets.
        nativeAdListener.onNativeAdLoaded(new NativeAd(adUnitId, ++adsServed, responseInfo, adListener));
    }
}
