package com.cyvonia.nativeplugins;

/** Kind of a placement; CKNativeAdManager maps Unity's int to it. */
public enum AdType {
    Banner,
    MRec,
    OpenAd,
    BannerCollapse,
    Interstitial
}
