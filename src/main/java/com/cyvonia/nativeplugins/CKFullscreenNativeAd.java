package com.cyvonia.nativeplugins;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * CKFullscreenNativeAd - Full screen native ad (interstitial, open ad, collapse banner)
 * loaded and shown from Unity.
 *
 * - Ads are kept in slots; each show uses the oldest fresh slot that is not showing.
 * - A click on the showing ad may reload that slot after a short delay; the newly loaded
 *   ad then replaces the shown one.
 * - With showDouble, a close tap on ad-1 (or, for collapse banners, the countdown end)
 *   shows ad-2 from another fresh slot.
 * - On close, the shown ad is released if it recorded an impression; otherwise it stays fresh.
 *
 * Native ad loading rules (adUnit slots, expiry) live in CKNativeAdBase.
 */
public class CKFullscreenNativeAd extends CKNativeAdBase {

    /**
     * Delay before a click reload starts. Taps within it restart the timer.
     */
    private static final long CLICK_RELOAD_DELAY_MILLIS = 250;

    public static final int SHOW_AS_INTERSTITIAL = 0;
    public static final int SHOW_AS_OPEN_AD = 1;

    /**
     * Kind of the shown ad reported for the current show: "first" = ad-1, "double" = ad-2,
     * "click" = ad that replaced the shown one after a click reload.
     */
    public static final String SHOW_KIND_FIRST = "first";

    public static final String SHOW_KIND_DOUBLE = "double";

    public static final String SHOW_KIND_CLICK = "click";

    /**
     * -1 means no ad is showing. Otherwise this is the index into slots of the ad on screen.
     */
    private int showingSlot = -1;
    /** Number of the ad shown in the current show, starting at 1 (see SHOW_KIND_*). */
    private int showingAdIndex = 1;
    private String showingKind = SHOW_KIND_FIRST;
    private int lastShowAs = SHOW_AS_INTERSTITIAL;
    /** Whether a Unity load request is still waiting for an answer. */
    private boolean unityLoadPending;

    private int lastX;
    private int lastY;
    private int lastWidth;
    private int lastHeight;
    private List<ShowConfig> lastShowConfigs;
    private boolean lastShowDouble;
    /** Whether ad-2 was already shown via double ad for this show. */
    private boolean doubleUsed;

    private Runnable clickReloadRunnable;

    /**
     * Bound to the main looper so the reload runs on the UI thread. removeCallbacks needs this
     * same handler.
     */
    private final Handler clickHandler = new Handler(Looper.getMainLooper());

    private final List<LayoutSet> interLayoutSets = buildLayoutSets(SHOW_AS_INTERSTITIAL, false);
    private final List<LayoutSet> interLandLayoutSets = buildLayoutSets(SHOW_AS_INTERSTITIAL, true);
    private final List<LayoutSet> openLayoutSets = buildLayoutSets(SHOW_AS_OPEN_AD, false);
    private final List<LayoutSet> openLandLayoutSets = buildLayoutSets(SHOW_AS_OPEN_AD, true);
    private final List<LayoutSet> collapseLayoutSets = buildCollapseLayoutSets();

    public CKFullscreenNativeAd(String adName, boolean isDebug, int timeRefresh, AdType adType) {
        super(adName, isDebug, adType, 2);
    }

    private boolean isCollapse() {
        return adType == AdType.BannerCollapse;
    }

    private static long now() {
        // Monotonic clock, unaffected by changes to the wall clock. Every expiry and age
        // comparison here uses this time base.
        return SystemClock.elapsedRealtime();
    }

    // ========================================================================
    // Layout set selection (weighted)
    // ========================================================================

    /** One layout slot: weight = how many times in a row it is used before switching. */
    private static final class LayoutSpec {
        final int layoutId;
        final float startAlpha;
        final float showAlpha;
        /** Close icon alpha after close taps are unlocked. Defaults to showAlpha. */
        final float endAlpha;
        final int weight;

        LayoutSpec(int layoutId, float startAlpha, float showAlpha, int weight) {
            this(layoutId, startAlpha, showAlpha, showAlpha, weight);
        }

        LayoutSpec(int layoutId, float startAlpha, float showAlpha, float endAlpha, int weight) {
            this.layoutId = layoutId;
            this.startAlpha = startAlpha;
            this.showAlpha = showAlpha;
            this.endAlpha = endAlpha;
            this.weight = weight;
        }
    }

    /**
     * A layout set = the layouts for one ad network (or the default set), picked at random
     * from a shuffled pool.
     */
    private static final class LayoutSet {
        final String sourceId;
        final String networkNames;
        private final List<LayoutSpec> layoutSpecs;
        private final List<LayoutSpec> pool = new ArrayList<>();
        private final Random random = new Random();
        private LayoutSpec currentLayout;
        private int remainingUses;

        LayoutSet(String sourceId, String networkNames, List<LayoutSpec> layoutSpecs) {
            this.sourceId = sourceId;
            this.networkNames = networkNames;
            this.layoutSpecs = layoutSpecs;
        }

        /**
         * Draws without replacement: each spec is used once per cycle before any repeats, and the
         * pool refills only when empty.
         */
        private void pickNext() {
            if (pool.isEmpty()) {
                pool.addAll(layoutSpecs);
            }
            LayoutSpec next = pool.remove(random.nextInt(pool.size()));
            currentLayout = next;
            // weight is the number of consecutive take() calls served by this layout. With weight
            // 1000 one layout stays for 1000 shows.
            remainingUses = next.weight;
        }

        /** Returns the current layout without consuming a use. */
        LayoutSpec current() {
            if (currentLayout == null) {
                pickNext();
            }
            return currentLayout;
        }

        LayoutSpec take() {
            if (currentLayout == null || remainingUses <= 0) {
                pickNext();
            }
            remainingUses--;
            return currentLayout;
        }

        /**
         * Returns a layout that tries to differ from the previously used one by drawing
         * again from the shuffled pool. Used for the second ad of a double show.
         */
        LayoutSpec takeDistinct() {
            // With two or more specs the result always differs from the previous layout. If the
            // pool still holds entries, the previous one was already drawn from it this cycle. If
            // the pool was empty, it is refilled and one redraw suffices, because the first draw
            // removed the previous spec. Any uses left on the previous layout are dropped.
            if (layoutSpecs.size() <= 1) {
                return current();
            }
            LayoutSpec previous = currentLayout;
            pickNext();
            if (currentLayout == previous) {
                pickNext();
            }
            remainingUses--;
            return currentLayout;
        }

        void reset() {
            pool.clear();
            currentLayout = null;
            remainingUses = 0;
        }
    }

    private static List<LayoutSet> buildLayoutSets(int showAs, boolean landscape) {
        List<LayoutSet> sets = new ArrayList<>();
        if (showAs == SHOW_AS_OPEN_AD) {
            if (landscape) {
                sets.add(new LayoutSet(FB_AD_SOURCE_ID, FB_AD_SOURCE_NAME, Arrays.asList(
                        new LayoutSpec(R.layout.native_ad_open_land_11, 0.40f, 1.00f, 1000))));
                sets.add(new LayoutSet("", "", Arrays.asList(
                        new LayoutSpec(R.layout.native_ad_open_land_01, 0.30f, 1.00f, 1000))));
            } else {
                sets.add(new LayoutSet(FB_AD_SOURCE_ID, FB_AD_SOURCE_NAME, Arrays.asList(
                        new LayoutSpec(R.layout.native_ad_open_11, 0.40f, 1.00f, 1000))));
                sets.add(new LayoutSet("", "", Arrays.asList(
                        new LayoutSpec(R.layout.native_ad_open_01, 0.30f, 1.00f, 1000))));
            }
        } else {
            if (landscape) {
                sets.add(new LayoutSet(FB_AD_SOURCE_ID, FB_AD_SOURCE_NAME, Arrays.asList(
                        new LayoutSpec(R.layout.native_fullscreen_land_11, 0.00f, 0.50f, 1.00f, 1),
                        new LayoutSpec(R.layout.native_fullscreen_land_12, 0.40f, 0.90f, 1),
                        new LayoutSpec(R.layout.native_fullscreen_land_13, 0.00f, 0.50f, 1.00f, 1),
                        new LayoutSpec(R.layout.native_fullscreen_land_14, 0.00f, 0.50f, 1.00f, 1))));
                sets.add(new LayoutSet("", "", Arrays.asList(
                        new LayoutSpec(R.layout.native_fullscreen_land_01, 0.00f, 0.50f, 1.00f, 1),
                        new LayoutSpec(R.layout.native_fullscreen_land_02, 0.40f, 1.00f, 1),
                        new LayoutSpec(R.layout.native_fullscreen_land_03, 0.00f, 0.50f, 1.00f, 1),
                        new LayoutSpec(R.layout.native_fullscreen_land_04, 0.00f, 0.50f, 1.00f, 1))));
            } else {
                sets.add(new LayoutSet(FB_AD_SOURCE_ID, FB_AD_SOURCE_NAME, Arrays.asList(
                        new LayoutSpec(R.layout.native_fullscreen_11, 0.00f, 0.50f, 1.00f, 1),
                        new LayoutSpec(R.layout.native_fullscreen_12, 0.40f, 0.90f, 1),
                        new LayoutSpec(R.layout.native_fullscreen_13, 0.00f, 0.50f, 1.00f, 1),
                        new LayoutSpec(R.layout.native_fullscreen_14, 0.00f, 0.50f, 1.00f, 1))));
                sets.add(new LayoutSet("", "", Arrays.asList(
                        new LayoutSpec(R.layout.native_fullscreen_01, 0.00f, 0.50f, 1.00f, 1),
                        new LayoutSpec(R.layout.native_fullscreen_02, 0.40f, 1.00f, 1),
                        new LayoutSpec(R.layout.native_fullscreen_03, 0.00f, 0.50f, 1.00f, 1),
                        new LayoutSpec(R.layout.native_fullscreen_04, 0.00f, 0.50f, 1.00f, 1))));
            }
        }
        return sets;
    }

    private static List<LayoutSet> buildCollapseLayoutSets() {
        List<LayoutSet> sets = new ArrayList<>();
        sets.add(new LayoutSet(FB_AD_SOURCE_ID, FB_AD_SOURCE_NAME, Arrays.asList(
                new LayoutSpec(R.layout.native_banner_collapse_11, 0.50f, 1.00f, 1))));
        sets.add(new LayoutSet("", "", Arrays.asList(
                new LayoutSpec(R.layout.native_banner_collapse_01, 0.50f, 1.00f, 1))));
        return sets;
    }

    // ========================================================================
    // Hooks
    // ========================================================================

    @Override
    protected String adUnitIdForSlot(AdSlot slot) {
        // Slot 1 uses the second ad unit when one is set. Every other slot, and slot 1 without a
        // second unit, uses adUnitId.
        if (slot.index == 1 && !adUnitId2.isEmpty()) return adUnitId2;
        return adUnitId;
    }

    /** Whether any slot other than the given one is loading. */
    private boolean anyOtherSlotLoading(AdSlot excluding) {
        for (AdSlot slot : slots) {
            if (slot != excluding && slot.loading) return true;
        }
        return false;
    }

    /** Fresh = loaded, usable, and not the currently shown slot. Oldest one wins. */
    private AdSlot oldestFreshSlot(long elapsed) {
        AdSlot picked = null;
        for (AdSlot slot : slots) {
            // The showing slot is skipped, so loadAd and ad-2 never hand out the ad on screen. On
            // equal adSetAtMillis the earlier slot in the array wins. Returns null when no slot is
            // usable.
            if (slot.index == showingSlot || !slot.isUsable(elapsed)) continue;
            if (picked == null || slot.adSetAtMillis < picked.adSetAtMillis) picked = slot;
        }
        return picked;
    }

    @Override
    protected boolean hasShowableAd() {
        return oldestFreshSlot(now()) != null;
    }

    @Override
    protected void onApplicationPauseInternal(boolean paused) {
    }

    /**
     * Discards stale idle ads so slot refill does not keep expired or already-consumed ads
     * around. The currently showing ad is handled separately on close.
     */
    private void discardStaleIdleAds(long elapsed) {
        for (AdSlot slot : slots) {
            // The showing slot is left alone; onHide and switchToSlot decide its ad's fate.
            // Consumed ads, those with an impression, are released so they are not shown again.
            if (slot.index == showingSlot || slot.ad == null) continue;
            if (slot.impressionRecorded || slot.isExpired(elapsed)) {
                if (isDebug) {
                    LogDebug("Discarding " + (slot.impressionRecorded ? "consumed" : "expired")
                            + " idle ad. slot=" + slot.index + ", placement=" + adName);
                }
                slot.releaseAd();
            }
        }
    }

    @Override
    protected String showBlockReason() {
        if (hasShowableAd()) return null;
        for (AdSlot slot : slots) {
            // An idle slot that holds an ad but is not usable is reported as expired rather than
            // not loaded.
            if (slot.index != showingSlot && slot.ad != null) return "Ad expired";
        }
        return "Ad is not loaded yet";
    }

    @Override
    protected boolean onCloseUnlock() {
        if (!isCollapse()) return false;
        // Collapse banner: when the countdown ends, advance to ad-2 if a double ad was requested.
        return tryShowSecondAd("countdown end");
    }

    @Override
    protected boolean onUserCloseIntercept() {
        return tryShowSecondAd("close tap on ad-1");
    }

    @Override
    protected int currentAdIndex() {
        return showingAdIndex;
    }

    @Override
    protected String currentShowKind() {
        return showingKind;
    }

    @Override
    protected void onAdClickedInternal() {
        // Only process clicks while an ad is showing.
        if (!isShowing || showingSlot < 0) return;
        final AdSlot slot = slots[showingSlot];
        ShowConfig click = resolveShowConfig(lastShowConfigs);
        if (!click.reloadOnClick) {
            if (isDebug) {
                LogDebug("Ad clicked, reloadOnClick=false for this network"
                        + " \u2192 keep current ad. placement=" + adName);
            }
            return;
        }
        if (slot.loading) return;

        // Debounce to avoid multiple reloads when the user taps repeatedly.
        cancelClickReload();
        final int slotIndex = slot.index;
        clickReloadRunnable = () -> {
            // Cleared first so a later cancelClickReload does not try to remove a callback that
            // already ran.
            clickReloadRunnable = null;
            // Checked again when the delay ends. During the delay the show may have closed, moved
            // to ad-2 in another slot, or started loading.
            if (!isShowing || showingSlot != slotIndex || slot.loading) return;
            if (isDebug) {
                LogDebug("Reloading showing slot after click. slot=" + slotIndex
                        + ", placement=" + adName);
            }
            startLoad(slot, false);
        };
        clickHandler.postDelayed(clickReloadRunnable, CLICK_RELOAD_DELAY_MILLIS);
        if (isDebug) {
            LogDebug("Ad clicked \u2192 reload showing slot in " + CLICK_RELOAD_DELAY_MILLIS
                    + "ms. slot=" + slotIndex + ", placement=" + adName);
        }
    }

    // ========================================================================
    // Load / show
    // ========================================================================

    /**
     * Starts loads in idle slots until at least {@code minFresh} slots are showing, loading
     * or fresh (capped at the number of slots).
     */
    private void fill(int minFresh) {
        // The target cannot exceed the slot count, or fill would keep trying slots that do not
        // exist.
        if (minFresh > slots.length) {
            minFresh = slots.length;
        }
        long elapsed = now();
        discardStaleIdleAds(elapsed);
        int covered = 0;
        for (AdSlot slot : slots) {
            // The showing slot counts as covered. With two slots and slot 0 showing, fill(1)
            // starts nothing, while fill(2) starts a load in slot 1 if it is not usable or
            // loading.
            if (slot.index == showingSlot || slot.loading || slot.isUsable(elapsed)) {
                covered++;
            }
        }
        for (AdSlot slot : slots) {
            if (covered >= minFresh) {
                break;
            }
            // Only starts that actually begin count. A slot that cannot load, or whose startLoad
            // returns false, leaves covered unchanged so the next slot is tried.
            if (slot.index != showingSlot && !slot.loading && slot.isEmpty() && startLoad(slot, false)) {
                covered++;
            }
        }
        if (isDebug) {
            LogDebug("fill(" + minFresh + ") \u2192 slots=" + describeSlots() + ", placement=" + adName);
        }
    }

    @Override
    protected void onLoadAdRequested(boolean showDouble) {
        long elapsed = now();
        discardStaleIdleAds(elapsed);
        // A showDouble request tries to keep two slots covered, a normal one only one.
        int minFresh = showDouble ? 2 : 1;
        AdSlot fresh = oldestFreshSlot(elapsed);
        if (fresh != null) {
            if (isDebug) {
                LogDebug("loadAd: reusing fresh ad in slot " + fresh.index
                        + ". placement=" + adName);
            }
            // A fresh ad answers Unity at once; fill still runs so the next ad starts loading.
            notifyLoaded(fresh.ad, fresh.index, false, true, lastShowAs);
            fill(minFresh);
            return;
        }
        // No fresh ad right now: answer Unity when a slot finishes loading.
        unityLoadPending = true;
        fill(minFresh);
    }

    @Override
    protected void onLoadFailedInternal(AdSlot slot, String message, int code, long loadTimeMs) {
        // The pending Unity request gets a failure answer only when no other slot is still
        // loading, since that slot may still answer it. Otherwise the failure is reported without
        // clearing the pending flag.
        if (unityLoadPending && !anyOtherSlotLoading(slot)) {
            unityLoadPending = false;
            notifyLoadFailed(message, code, loadTimeMs, false, slot.requestAdUnitId);
        } else {
            notifyLoadFailed(message, code, loadTimeMs, true, slot.requestAdUnitId);
        }
    }

    @Override
    protected void onAdLoaded(AdSlot slot, NativeAd ad) {
        NativeAd oldAd = slot.swapAd(ad, now());
        // Any successful load answers a pending request, whichever slot it came from. The flag is
        // cleared here so only this load answers it.
        boolean answersUnity = unityLoadPending;
        unityLoadPending = false;
        // A load landing in the showing slot can only come from a click reload. It replaces the
        // visible ad. In any other slot the previous ad has no view and is destroyed right away.
        if (isShowing && slot.index == showingSlot) {
            replaceShowingAd(slot, oldAd);
        } else if (oldAd != null) {
            oldAd.destroy();
        }
        if (isDebug) {
            LogDebug("Loaded ad into slot " + slot.index + ", answersUnity=" + answersUnity
                    + ", slots=" + describeSlots() + ", placement=" + adName);
        }
        notifyLoaded(ad, slot.index, !answersUnity, false, lastShowAs);
    }

    /**
     * Replaces the shown ad with the ad just loaded into the showing slot (click reload),
     * then destroys the previous ad.
     */
    private void replaceShowingAd(AdSlot slot, NativeAd oldAd) {
        Activity activity = getActivity();
        // Without an activity, slot.ad already holds the new ad and stays in the slot; only the
        // previous ad is destroyed.
        if (activity == null) {
            if (oldAd != null) {
                oldAd.destroy();
            }
            return;
        }
        // Uses current(), not take(), so the replacement keeps the layout already on screen
        // without consuming one of its uses.
        LayoutSpec layout = resolveLayoutSet(slot.ad, lastShowAs, isLandscape(activity)).current();
        ensureInflatedLayout(activity, layout.layoutId);
        adNative = slot.ad;
        bindIfNeeded(adNative);
        // The previous ad is destroyed only after the new one is bound to the view.
        if (oldAd != null) {
            oldAd.destroy();
        }
        attachToDecor(activity, lastX, lastY, lastWidth, lastHeight);
        showingAdIndex++;
        showingKind = SHOW_KIND_CLICK;
        ShowConfig config = resolveShowConfig(lastShowConfigs).withCloseScale(1.0f);
        if (config.resetCountdownOnResume) {
            setupCountdown(config, layout.startAlpha, layout.showAlpha, layout.endAlpha, false);
        } else {
            enableCloseImmediately(config, layout.endAlpha);
        }
        // The first argument keeps counting ad-2 if it was already shown in this show. The second
        // is 2 only when a double show was requested.
        updateNumAdShown(doubleUsed ? 2 : 1, lastShowDouble ? 2 : 0);
        bringViewToFront();
        markRendered();
        if (isDebug) {
            LogDebug("Replaced showing ad after click. slot=" + slot.index + ", adIndex=" + showingAdIndex
                    + ", resetCountdown=" + config.resetCountdownOnResume + ", slots=" + describeSlots()
                    + ", placement=" + adName);
        }
    }

    /**
     * Shows ad-2 from the oldest fresh slot when this show asked for a double ad and it was
     * not used yet. Returns true when ad-2 was shown.
     */
    private boolean tryShowSecondAd(String reason) {
        if (!lastShowDouble || doubleUsed) return false;
        AdSlot slot = oldestFreshSlot(now());
        if (slot == null) {
            if (isDebug) {
                LogDebug("showDouble: no fresh slot for ad-2 (" + reason + "). slots="
                        + describeSlots() + ", placement=" + adName);
            }
            return false;
        }
        Activity activity = getActivity();
        if (activity == null) return false;
        // Set only once a slot and an activity are at hand, so a failed attempt can be retried on
        // the next close tap or countdown end.
        doubleUsed = true;
        if (isDebug) {
            LogDebug("showDouble: show ad-2 from slot " + slot.index
                    + " (" + reason + "). placement=" + adName);
        }
        showSecondAd(activity, slot);
        return true;
    }

    @Override
    protected void onShow(Activity activity, int x, int y, int width, int height,
                          List<ShowConfig> showConfigs, boolean showDouble, boolean showCollapsed,
                          boolean isShowFromRestore, int showAs) {
        // Drops a click reload still pending from the previous show before showing state is
        // rebuilt.
        cancelClickReload();
        lastShowDouble = showDouble;
        doubleUsed = false;
        cacheShowParams(x, y, width, height, showConfigs, showAs);
        // Open ads use the open-ad countdown text; collapse banners use plain text.
        openAdCountdownText = showAs == SHOW_AS_OPEN_AD && !isCollapse();
        plainCountdownText = isCollapse();
        long elapsed = now();
        discardStaleIdleAds(elapsed);
        AdSlot slot = oldestFreshSlot(elapsed);
        if (slot == null) {
            // On failure the base state is set back to not showing before Unity is told.
            isShowing = false;
            LogWarning("showAd failed: no fresh slot at show. placement="
                    + adName + ", slots=" + describeSlots());
            notifyShowFailed("Ad is not loaded yet");
            return;
        }
        showingSlot = slot.index;
        showingAdIndex = 1;
        showingKind = SHOW_KIND_FIRST;

        adNative = slot.ad;
        // Pick the next layout for this ad's network; it is only inflated when not inflated yet.
        LayoutSpec selectedLayout = resolveLayoutSet(adNative, showAs, isLandscape(activity)).take();
        // These two open-ad layouts do not use the open-ad countdown text.
        if (openAdCountdownText && (selectedLayout.layoutId == R.layout.native_ad_open_11
                || selectedLayout.layoutId == R.layout.native_ad_open_land_11)) {
            openAdCountdownText = false;
        }
        boolean inflatedThisShow = ensureInflatedLayout(activity, selectedLayout.layoutId);
        bindIfNeeded(adNative);
        attachToDecor(activity, x, y, width, height);
        setupCountdown(resolveShowConfig(showConfigs), selectedLayout.startAlpha, selectedLayout.showAlpha, selectedLayout.endAlpha, true);
        updateNumAdShown(1, showDouble ? 2 : 0);
        bringViewToFront();
        markRendered();

        if (isDebug) {
            LogDebug("Fullscreen ad shown. placement=" + adName + ", slot=" + slot.index
                    + ", reinflated=" + inflatedThisShow + ", slots=" + describeSlots());
        }
        notifyOpened();

        // Keep another fresh ad ready for ad-2.
        if (showDouble) fill(2);
    }

    /**
     * Shows ad-2 from the double-ad flow in a layout that tries to differ from ad-1's.
     */
    private void showSecondAd(Activity activity, AdSlot slot) {
        cancelClickReload();
        // Tries for a layout different from ad-1's, so the two ads look different.
        LayoutSpec layout = resolveLayoutSet(slot.ad, lastShowAs, isLandscape(activity)).takeDistinct();
        switchToSlot(activity, slot, layout);

        showingAdIndex++;
        showingKind = SHOW_KIND_DOUBLE;

        ShowConfig config = resolveShowConfig(lastShowConfigs);
        // Collapse enables close immediately for ad-2; other formats restart the countdown.
        if (isCollapse()) {
            // For collapse banners, ad-2 is reached after ad-1's countdown already ended, so close
            // is enabled at once.
            enableCloseImmediately(config, layout.endAlpha);
        } else {
            setupCountdown(config, layout.startAlpha, layout.showAlpha, layout.endAlpha, false);
        }

        updateNumAdShown(2, 2);
        bringViewToFront();
        markRendered();

        if (isDebug) {
            LogDebug("showDouble: second ad shown. slots=" + describeSlots() + ", placement=" + adName);
        }
    }

    /**
     * Shows another slot's ad in the given layout and releases the previously shown slot's ad
     * if it recorded an impression.
     */
    private void switchToSlot(Activity activity, AdSlot slot, LayoutSpec targetLayout) {
        AdSlot old = showingSlot >= 0 ? slots[showingSlot] : null;

        ensureInflatedLayout(activity, targetLayout.layoutId);
        showingSlot = slot.index;
        adNative = slot.ad;
        bindIfNeeded(adNative);
        // Only updated after showingSlot points at the new slot. An ad-1 without an impression
        // stays in its slot and becomes fresh for later shows.
        if (old != null && old.impressionRecorded) {
            if (isDebug) {
                LogDebug("Consuming ad-1 in slot " + old.index
                        + " after switching. placement=" + adName);
            }
            old.releaseAd();
        }
        attachToDecor(activity, lastX, lastY, lastWidth, lastHeight);
    }

    /** Keeps x/y/width/height and showConfigs for click replacement and ad-2. */
    private void cacheShowParams(int showX, int showY, int showWidth, int showHeight,
                                 List<ShowConfig> showConfigs, int showAs) {
        lastX = showX;
        lastY = showY;
        lastWidth = showWidth;
        lastHeight = showHeight;
        lastShowConfigs = showConfigs;
        lastShowAs = showAs;
    }

    @Override
    protected void onHide() {
        cancelClickReload();
        // The shown ad is released only if it recorded an impression; otherwise it stays fresh.
        if (showingSlot >= 0) {
            AdSlot old = slots[showingSlot];
            if (old.impressionRecorded) {
                // Media content is detached before the ad is released.
                if (adViewHolder != null && adViewHolder.mediaView != null) {
                    // Detach media content before releasing the ad.
                    adViewHolder.mediaView.setMediaContent(null);
                }
                old.releaseAd();
                if (isDebug) {
                    LogDebug("Close: consumed shown ad in slot " + old.index
                            + (old.loading ? " (click-reload in flight \u2192 lands as fresh)" : "")
                            + ". placement=" + adName);
                }
            } else if (isDebug) {
                LogDebug("Close: shown ad in slot " + old.index
                        + " has no impression \u2192 keep as fresh. placement=" + adName);
            }
        }
        // With showingSlot at -1, a click reload still loading for this slot lands as an ordinary
        // fresh ad in onAdLoaded.
        showingSlot = -1;
        showingAdIndex = 1;
        showingKind = SHOW_KIND_FIRST;
        adNative = null;
        if (isDebug) {
            LogDebug("Close: slots=" + describeSlots() + ", placement=" + adName);
        }
    }

    @Override
    protected void onDestroy() {
        cancelClickReload();
        showingSlot = -1;
        showingAdIndex = 1;
        showingKind = SHOW_KIND_FIRST;
        unityLoadPending = false;
        Iterator<List<LayoutSet>> iterator = Arrays.asList(interLayoutSets, interLandLayoutSets,
                openLayoutSets, openLandLayoutSets, collapseLayoutSets).iterator();
        while (iterator.hasNext()) {
            // Resets layout rotation, so the next show draws a layout from a new shuffle.
            for (LayoutSet set : iterator.next()) set.reset();
        }
        lastShowDouble = false;
        doubleUsed = false;
        lastShowAs = SHOW_AS_INTERSTITIAL;
    }

    private void cancelClickReload() {
        if (clickReloadRunnable == null) return;
        clickHandler.removeCallbacks(clickReloadRunnable);
        clickReloadRunnable = null;
    }

    // ========================================================================
    // Layout resolution
    // ========================================================================

    /** Layout set used for resolved ad/orientation/showAs inputs. */
    private LayoutSet resolveLayoutSet(NativeAd ad, int showAs, boolean landscape) {
        List<LayoutSet> layoutSets;
        if (isCollapse()) {
            layoutSets = collapseLayoutSets;
        } else if (showAs == SHOW_AS_OPEN_AD) {
            layoutSets = landscape ? openLandLayoutSets : openLayoutSets;
        } else {
            layoutSets = landscape ? interLandLayoutSets : interLayoutSets;
        }

        AdInfo info = CKNativeAdBase.getAdInfo(ad);
        for (LayoutSet set : layoutSets) {
            // The default set is the one with no sourceId and no networkNames; it accepts any ad.
            boolean isDefault = (set.sourceId.isEmpty() && set.networkNames.isEmpty());
            if (!isDefault && !ShowConfig.matchesNetwork(set.sourceId, set.networkNames, info)) continue;
            if (isDebug) {
                LogDebug("Layout set resolved. placement=" + adName
                        + ", set=" + (isDefault ? "(default)" : set.networkNames)
                        + ", loadedAdSourceName=" + info.adSourceName);
            }
            return set;
        }
        // Falls back to the last set when none matched. Every builder lists the default set last,
        // and the default set also matches any ad in the loop.
        return layoutSets.get(layoutSets.size() - 1);
    }
}
