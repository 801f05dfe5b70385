package com.cyvonia.nativeplugins;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.List;

/** Native banner / mrec (slot 0). */
public class CKBannerNativeAd extends CKNativeAdBase {

    // Debounce chống auto reload loop nhanh (Load -> error -> retry -> error...)
    private static final long DEFAULT_BACKOFF_BASE_MILLIS = 30_000L;
    private static final long BACKOFF_STEP_MILLIS = 15_000L;
    private static final long MAX_BACKOFF_MILLIS = 60_000L;

    // Auto reload coi max lifetime fallback (mỗi lần show quá 5 phút thì mới tự reload).
    // timeRefreshMillis vẫn tự reload bình thường. Với FB ad bị click thì không reload.
    // Chỉ tính thời gian app đang resume. Khi vào background thì dừng auto reload.
    private static final long MAX_DISPLAY_LIFETIME_MILLIS = 5L * 60L * 1000L;

    private final Handler reloadHandler;
    private final Runnable autoReloadRunnable;
    private final long timeRefreshMillis;
    private boolean mrecCollapse;
    private boolean reloadAfterClickPending;
    private long visibleSinceMillis;
    private long accumulatedVisibleMillis;
    private int consecutiveFails;
    private long backoffUntilMillis;

    public CKBannerNativeAd(String adPlacement, boolean isDebug, int timeRefresh, AdType type) {
        super(adPlacement, isDebug, type, 1);
        timeRefreshMillis = timeRefresh * 1000L;
        reloadHandler = new Handler(Looper.getMainLooper());
        autoReloadRunnable = new Runnable() {
            @Override
            public void run() {
                if (isDebug) LogDebug("Auto reloading ad: " + adPlacement);
                tryLoad(false);
                reloadHandler.postDelayed(this, nextAutoReloadDelay());
            }
        };
    }

    private CKNativeAdBase.AdSlot slot() {
        return slots[0];
    }

    private long nextAutoReloadDelay() {
        return Math.max(timeRefreshMillis, remainingBackoffMillis());
    }

    private void accumulateVisibleTime() {
        if (visibleSinceMillis <= 0) return;
        accumulatedVisibleMillis += SystemClock.elapsedRealtime() - visibleSinceMillis;
        visibleSinceMillis = 0L;
    }

    private long remainingBackoffMillis() {
        return Math.max(0L, backoffUntilMillis - SystemClock.elapsedRealtime());
    }

    private void bumpBackoff() {
        int previousFails = consecutiveFails++;
        long base = timeRefreshMillis > 0L ? timeRefreshMillis : DEFAULT_BACKOFF_BASE_MILLIS;
        long backoffMillis = Math.min(
                base + previousFails * BACKOFF_STEP_MILLIS,
                MAX_BACKOFF_MILLIS);
        backoffUntilMillis = SystemClock.elapsedRealtime() + backoffMillis;
        if (isDebug)
            LogDebug("Backoff armed. consecutiveFails=" + consecutiveFails + ", backoffMillis=" + backoffMillis
                    + ", placement=" + adName);
    }

    private void resetBackoff() {
        if (isDebug && consecutiveFails > 0)
            LogDebug("Backoff reset after success. consecutiveFails=" + consecutiveFails + ", placement=" + adName);
        consecutiveFails = 0;
        backoffUntilMillis = 0L;
    }

    private boolean tryLoad(boolean fromUnity) {
        long remain = remainingBackoffMillis();
        if (remain > 0) {
            if (isDebug)
                LogDebug("Load skipped: backoff " + remain + "ms left, consecutiveFails="
                        + consecutiveFails + ", fromUnity=" + fromUnity + ", placement=" + adName);
            if (fromUnity) {
                notifyLoadFailed("Load backoff, retry after " + remain + "ms", LOAD_BACKOFF_ERROR_CODE, 0, false, adUnitId);
            }
            return false;
        }
        return startLoad(slot(), fromUnity);
    }

    private void startAutoReload() {
        if (timeRefreshMillis > 0L) {
            long delay = nextAutoReloadDelay();
            reloadHandler.removeCallbacks(autoReloadRunnable);
            reloadHandler.postDelayed(autoReloadRunnable, delay);
            if (isDebug) LogDebug("Auto reload scheduled. delayMillis=" + delay + ", placement=" + adName);
        }
    }

    private void stopAutoReload() {
        reloadHandler.removeCallbacks(autoReloadRunnable);
        if (isDebug) LogDebug("Auto reload stopped. placement=" + adName);
    }

    private int getAdLayout(Activity activity) {
        boolean isFbAd = isFacebookAd(adNative);
        if (adType == AdType.MRec) {
            return mrecCollapse
                ? (isFbAd ? R.layout.native_mrec_collapse_11 : R.layout.native_mrec_collapse_01)
                : (isFbAd ? R.layout.native_mrec_11 : R.layout.native_mrec_01);
        }
        return isLandscape(activity)
            ? (isFbAd ? R.layout.native_banner_land_11 : R.layout.native_banner_land_01)
            : (isFbAd ? R.layout.native_banner_11 : R.layout.native_banner_01);
    }

    private void markRenderedBanner() {
        markRendered();
        visibleSinceMillis = adRenderedAtMillis;
        accumulatedVisibleMillis = 0L;
    }

    private void reloadAfterClickIfPending() {
        if (!reloadAfterClickPending) return;
        if (!isFacebookAd(adNative)) {
            if (isDebug) LogDebug("Reloading ad after click. placement=" + adName);
            tryLoad(false);
            return;
        }
        // Facebook ad: keep it until the normal refresh.
        reloadAfterClickPending = false;
        if (isDebug)
            LogDebug("Skip reload-after-click: Facebook ad → keep until normal refresh (preserve click tracking). placement=" + adName);
    }

    @Override
    protected void onAdLoaded(CKNativeAdBase.AdSlot requestSlot, NativeAd ad) {
        NativeAd prev = requestSlot.swapAd(ad, SystemClock.elapsedRealtime());
        this.adNative = ad;
        resetBackoff();
        adRenderedAtMillis = 0;
        boolean isAdPreload = !requestSlot.answersUnity;

        try {
            if (isShowing) {
                populateNativeAdView(adNative);
                markRenderedBanner();
            }
            notifyLoaded(adNative, requestSlot.index, isAdPreload, false, 0);
        } catch (Exception e) {
            requestSlot.releaseAd();
            adNative = null;
            LogError("Native ad population failed. message=" + e.getMessage(), e);
            notifyLoadFailed("Ad population failed: " + e.getMessage(), -1, 0, isAdPreload, requestSlot.requestAdUnitId);
        }
        if (prev != null) {
            if (isDebug) LogDebug("Destroying previous native ad after binding new one. placement=" + adName);
            prev.destroy();
        }
    }

    @Override
    protected void onLoadFailedInternal(CKNativeAdBase.AdSlot requestSlot, String msg, int errCode, long loadTime) {
        bumpBackoff();
        notifyLoadFailed(msg, errCode, loadTime, !requestSlot.answersUnity, requestSlot.requestAdUnitId);
    }

    @Override
    protected void onLoadStart(CKNativeAdBase.AdSlot requestSlot) {
        reloadAfterClickPending = false;
    }

    @Override
    protected void onLoadAdRequested(boolean showDouble) {
        CKNativeAdBase.AdSlot s = slot();
        // Reuse a fresh, unused ad instead of requesting a new one.
        if (!s.loading
                && s.ad != null
                && adRenderedAtMillis == 0
                && !isPreloadExpired(s.adSetAtMillis)) {
            if (isDebug) LogDebug("loadAd skipped: reusing fresh unused ad. placement=" + adName);
            notifyLoaded(s.ad, s.index, false, true, 0);
        } else {
            tryLoad(true);
        }
    }

    @Override
    protected void onShow(Activity activity, int x, int y, int width, int height,
            List<ShowConfig> showConfigs, boolean showDouble, boolean showCollapsed,
            boolean isShowFromRestore, int showAs) {
        if (adType == AdType.MRec) mrecCollapse = showCollapsed;
        ensureInflatedLayout(activity, getAdLayout(activity));
        bindIfNeeded(adNative);

        boolean firstOnScreen = adRenderedAtMillis == 0;
        attachToDecor(activity, x, y, width, height);

        if (isShowFromRestore) enableCloseImmediately(DEFAULT_CLOSE_ALPHA_END);
        else setupCountdown(resolveShowConfig(showConfigs), DEFAULT_CLOSE_ALPHA_START, DEFAULT_CLOSE_ALPHA_END, false);

        bringViewToFront();
        if (firstOnScreen) {
            markRenderedBanner();
            if (isDebug) LogDebug("Ad shown (first). placement=" + adName);
            notifyOpened();
        } else {
            if (reloadAfterClickPending) {
                reloadAfterClickIfPending();
            } else {
                long displayedMillis = SystemClock.elapsedRealtime() - adRenderedAtMillis;
                long visibleMillis = accumulatedVisibleMillis;
                boolean expiredByLifetime = displayedMillis >= MAX_DISPLAY_LIFETIME_MILLIS;
                boolean expiredByRefresh = timeRefreshMillis > 0L && visibleMillis >= timeRefreshMillis;
                if (expiredByLifetime || expiredByRefresh) {
                    if (isDebug) LogDebug("Reloading ad on re-show. placement=" + adName
                            + ", lifetimeMillis=" + displayedMillis + ", visibleMillis=" + visibleMillis
                            + ", timeRefreshMillis=" + timeRefreshMillis
                            + ", maxLifetimeMillis=" + MAX_DISPLAY_LIFETIME_MILLIS
                            + ", expiredByLifetime=" + expiredByLifetime
                            + ", expiredByRefresh=" + expiredByRefresh);
                    tryLoad(false);
                }
            }
            visibleSinceMillis = SystemClock.elapsedRealtime();
            if (isDebug) LogDebug("Ad re-shown. placement=" + adName);
        }

        startAutoReload();
    }

    @Override
    protected boolean hasShowableAd() {
        return adNative != null;
    }

    @Override
    protected void onAdClickedInternal() {
        reloadAfterClickPending = true;
    }

    @Override
    protected void onApplicationPauseInternal(boolean isPaused) {
        Activity activity = getActivity();
        if (isPaused) {
            stopAutoReload();
            if (activity != null) activity.runOnUiThread(this::accumulateVisibleTime);
            return;
        }

        // Keep timing/reload on the Activity's main thread.
        if (activity != null) activity.runOnUiThread(() -> {
            if (isShowing && visibleSinceMillis == 0L)
                visibleSinceMillis = SystemClock.elapsedRealtime();
            reloadAfterClickIfPending();
            startAutoReload();
        });
    }

    @Override
    protected void onHide() {
        accumulateVisibleTime();
        stopAutoReload();
    }

    @Override
    protected void onDestroy() {
        visibleSinceMillis = 0L;
        accumulatedVisibleMillis = 0L;
        reloadAfterClickPending = false;
        resetBackoff();
        stopAutoReload();
    }
}
