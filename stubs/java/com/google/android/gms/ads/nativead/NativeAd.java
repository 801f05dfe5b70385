// Stand-in for Google Mobile Ads' NativeAd (an ad service this workplace can't reach): a native ad
// made from its ad unit id and a running count, with a plain icon and image.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Collections;
import java.util.List;

/**
 * This stub's loader builds this concrete class directly, while the SDK's NativeAd is abstract and
 * only the SDK makes one.
 */
public class NativeAd {
    /** Estimated revenue of one impression, in micros of USD. */
    private static final long IMPRESSION_VALUE_MICROS = 1_500L;

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(@NonNull NativeAd nativeAd);
    }

    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    private final String headline;
    private final String body;
    private final String callToAction;
    private final String advertiser;
    private final Image icon = new Image(new ColorDrawable(0xFF1565C0));
    private final Image image = new Image(new ColorDrawable(0xFF2E7D32));
    private final MediaContent mediaContent = new MediaContent(image.getDrawable());
    private final ResponseInfo responseInfo;
    private final AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private boolean impressionRecorded;
    private boolean destroyed;

    public NativeAd(String adUnitId, int number, ResponseInfo responseInfo, AdListener adListener) {
        headline = "Test ad #" + number;
        body = "Native ad #" + number + " for " + adUnitId;
        callToAction = "Install";
        advertiser = "Advertiser of " + adUnitId;
        this.responseInfo = responseInfo;
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public Image getIcon() {
        return icon;
    }

    /**
     * This stub always gives null, while the real ad gives a rating when the advertiser has one.
     */
    public Double getStarRating() {
        return null;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public List<Image> getImages() {
        return Collections.singletonList(image);
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    /**
     * This stub only sets a flag that drops later impressions and clicks; the real destroy also
     * frees the ad.
     */
    public void destroy() {
        destroyed = true;
    }

    /** The first showing of a live ad counts as its impression, which is then paid for. */
    void recordImpression() {
        if (impressionRecorded || destroyed) return;
        impressionRecorded = true;
        adListener.onAdImpression();
        if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", IMPRESSION_VALUE_MICROS));
        }
    }

    void recordClick() {
        if (!destroyed) adListener.onAdClicked();
    }
}
