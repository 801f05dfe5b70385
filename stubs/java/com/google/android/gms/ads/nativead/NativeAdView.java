// Stand-in for Google Mobile Ads' NativeAdView (an ad service this workplace can't reach). An ad
// set on the view records its impression once, on the main looper, if the view still shows it
// then; a click on the registered call-to-action view reports the ad's click.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NativeAd nativeAd;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        mainHandler.post(() -> {
            if (nativeAd == ad && isShown()) ad.recordImpression();
        });
    }

    public void setCallToActionView(View view) {
        if (view != null) view.setOnClickListener(v -> {
            if (nativeAd != null) nativeAd.recordClick();
        });
    }

    // The other asset views are shown by the plugin itself; the stand-in tracks no taps on them.
    public void setHeadlineView(View view) {
    }

    public void setBodyView(View view) {
    }

    public void setIconView(View view) {
    }

    public void setStarRatingView(View view) {
    }

    public void setAdvertiserView(View view) {
    }

    public void setMediaView(MediaView view) {
    }

    public void setImageView(View view) {
    }
}
