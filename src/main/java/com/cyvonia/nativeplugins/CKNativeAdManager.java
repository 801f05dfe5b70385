package com.cyvonia.nativeplugins;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CKNativeAdManager {

    private static final String TAG = "CKNativeAd";

    private final Map<String, CKNativeAdBase> adPlacements = new ConcurrentHashMap<>();
    private final boolean isDebug;

    public CKNativeAdManager(boolean isDebug) {
        this.isDebug = isDebug;
    }

    private AdType getAdTypeFromInt(int adType) {
        if (adType == 0) return AdType.Banner;
        if (adType == 3) return AdType.MRec;
        if (adType == 2) return AdType.OpenAd;
        if (adType == 4) return AdType.BannerCollapse;
        return AdType.Interstitial;
    }

    // Get the placement instance safely.
    private CKNativeAdBase getPlacement(String adPlacement, String method) {
        CKNativeAdBase placement = adPlacements.get(adPlacement);
        if (placement == null) {
            Log.e(TAG, "[SDK]: CKNativeAd: " + method
                + " failed, placement not found (call createAdPlacement first?): " + adPlacement);
        }
        return placement;
    }

    public void createAdPlacement(String adPlacement, int adType, int timeRefresh) {
        if (timeRefresh > 0 && timeRefresh < 5) timeRefresh = 5; // refresh timing logic: minimum 5s
        if (!adPlacements.containsKey(adPlacement)) {
            AdType adTypeEnum = getAdTypeFromInt(adType);
            CKNativeAdBase ad = (adTypeEnum == AdType.Banner || adTypeEnum == AdType.MRec)
                    ? new CKBannerNativeAd(adPlacement, isDebug, timeRefresh, adTypeEnum)
                    : new CKFullscreenNativeAd(adPlacement, isDebug, timeRefresh, adTypeEnum);
            adPlacements.putIfAbsent(adPlacement, ad);
        } else {
            Log.w(TAG, "[SDK]: CKNativeAd: createAdPlacement ignored, placement already exists: " + adPlacement);
        }
    }

    public boolean isAdLoaded(String adPlacement) {
        CKNativeAdBase placement = getPlacement(adPlacement, "isAdLoaded");
        return placement != null && placement.isAdLoaded();
    }

    public void showAd(String adPlacement, int xPos, int yPos, int width, int height,
                       String showConfigs, boolean showDouble, boolean showCollapsed,
                       boolean isShowFromRestore, int showAs) {
        CKNativeAdBase placement = getPlacement(adPlacement, "showAd");
        if (placement != null) {
            placement.showAd(xPos, yPos, width, height, showConfigs, showDouble, showCollapsed, isShowFromRestore, showAs);
        }
    }

    public void hideAd(String adPlacement) {
        CKNativeAdBase placement = getPlacement(adPlacement, "hideAd");
        if (placement != null) placement.hideAd();
    }

    public void destroyAd(String adPlacement) {
        CKNativeAdBase placement = getPlacement(adPlacement, "destroyAd");
        if (placement != null) placement.destroyAd();
    }

    public void loadAd(String adPlacement, String adUnitId, int mediaAspectRatio, int imageScaleType,
                       boolean isMute, boolean isSupportMedia) {
        loadAd(adPlacement, adUnitId, mediaAspectRatio, imageScaleType, isMute, isSupportMedia, false);
    }

    public void loadAd(String adPlacement, String adUnitId, int mediaAspectRatio, int imageScaleType,
                       boolean isMute, boolean isSupportMedia, boolean showDouble) {
        loadAd(adPlacement, adUnitId, "", mediaAspectRatio, imageScaleType, isMute, isSupportMedia, showDouble);
    }

    public void loadAd(String adPlacement, String adUnitId, String adUnitId2, int mediaAspectRatio,
                       int imageScaleType, boolean isMute, boolean isSupportMedia, boolean showDouble) {
        CKNativeAdBase placement = getPlacement(adPlacement, "loadAd");
        if (placement != null) {
            placement.loadAd(adUnitId, adUnitId2, mediaAspectRatio, imageScaleType, isMute, isSupportMedia, showDouble);
        }
    }

    public void onApplicationPause(boolean isPaused) {
        for (CKNativeAdBase placement : adPlacements.values()) {
            if (placement == null) continue;
            placement.onApplicationPause(isPaused);
        }
    }
}
