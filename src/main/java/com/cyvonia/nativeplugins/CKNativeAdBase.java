/*
 * Base for native ad placements shown over a Unity activity: it loads Google Mobile Ads native ads
 * into a fixed array of slots, renders one into an inflated layout, and reports every event to
 * Unity as JSON. Each load request on a slot carries a generation number and a 30-second timeout,
 * so late callbacks from older requests are dropped. Subclasses choose what to load and show
 * through the abstract hooks (onLoadAdRequested, onAdLoaded, onLoadFailedInternal, onShow, onHide,
 * onDestroy). The public entry points hop to the UI thread before touching state. Showing inflates
 * or reuses the layout, binds the ad's assets, attaches the view to the window's decor view, and
 * runs a timed close-button countdown with an optional two-stage progress bar.
 */
package com.cyvonia.nativeplugins;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CKNativeAdBase {
    /**
     * Per-slot load state: the held ad, whether a request is in flight, and the generation that
     * identifies the current request. Subclasses get slots from the array built in the constructor
     * and pass them to startLoad.
     */
    protected static final class AdSlot {
        final int index;
        NativeAd ad;
        boolean loading;
        /**
         * True while the in-flight request must be answered to Unity; it is cleared only after
         * onAdLoaded or onLoadFailedInternal returns, so those hooks can still read it.
         */
        boolean answersUnity;
        String requestAdUnitId = "";
        /**
         * Bumped by each new request, by resetSlotRequest and by the timeout; a callback whose
         * captured generation no longer matches is treated as stale.
         */
        int generation;
        Runnable loadTimeoutRunnable;
        /**
         * Both timestamps use SystemClock.elapsedRealtime, so load times and expiry are not
         * affected by wall-clock changes.
         */
        long requestStartedAtMillis;
        long adSetAtMillis;
        boolean impressionRecorded;

        AdSlot(int index) {
            this.index = index;
        }

        /**
         * Replaces the held ad without destroying the previous one and returns it, so the caller
         * decides whether to destroy it or keep it. The new ad starts with a fresh timestamp and
         * no recorded impression.
         */
        NativeAd swapAd(NativeAd newAd, long nowMs) {
            NativeAd old = ad;
            ad = newAd;
            adSetAtMillis = nowMs;
            impressionRecorded = false;
            return old;
        }

        /**
         * Destroys the held ad and resets its timestamp and impression flag, leaving the slot
         * empty.
         */
        void releaseAd() {
            if (ad != null) ad.destroy();
            ad = null;
            adSetAtMillis = 0;
            impressionRecorded = false;
        }

        boolean isEmpty() {
            return ad == null;
        }

        /**
         * Example: with the one-hour lifetime, an ad set at 1,000 ms is expired once nowMs reaches
         * 3,601,000. An empty slot is never reported as expired.
         */
        boolean isExpired(long nowMs) {
            return ad != null && (nowMs - adSetAtMillis) >= MAX_PRELOAD_LIFETIME_MILLIS;
        }

        /**
         * Showable only when an ad is present, has not had an impression yet, and is younger than
         * MAX_PRELOAD_LIFETIME_MILLIS.
         */
        boolean isUsable(long nowMs) {
            return ad != null && !impressionRecorded && !isExpired(nowMs);
        }

        /**
         * The checks run in order, so a slot that still holds an ad but is reloading reports
         * "loading", and a consumed ad reports "consumed" even if it is also past its lifetime.
         * The output looks like "1:fresh".
         */
        String describeState(long nowMs) {
            String state = loading ? "loading"
                : ad == null ? "empty"
                : impressionRecorded ? "consumed"
                : isExpired(nowMs) ? "expired"
                : "fresh";
            return index + ":" + state;
        }
    }

    /**
     * References to the views found by id in the inflated layout. A field stays null when the
     * layout has no view with that id, and most users check for that.
     */
    static class AdViewHolder {
        NativeAdView adView;
        // Basic Infor
        TextView headlineView, bodyView, callToActionView, advertiserView;
        RatingBar starRatingBar;
        ImageView iconView, mainImageView;
        MediaView mediaView;

        // Countdown
        View timeGroup, closeIconView, closeButtonView, clickOverlayView, progressGroup, progressFill1, progressFill2;
        TextView timeRemainingView;

        // Show Number Ad
        TextView numAdShownView;

        // App Information
        ImageView appIconView;
        TextView appNameView;
    }

    /**
     * Grows fill horizontally from its left edge, from scale 0 to 1, over duration ms, then runs
     * endAction. A null view runs endAction at once, and a duration of 0 or less shows the bar
     * full and runs endAction at once, so chained stages still advance.
     */
    private void animateFill(View fill, long duration, long startOffset, Runnable endAction) {
        if (fill == null) {
            if (endAction != null) endAction.run();
            return;
        }
        fill.setPivotX(0f);
        if (duration <= 0) {
            fill.setScaleX(1f);
            if (endAction != null) endAction.run();
            return;
        }
        fill.setScaleX(0f);
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(duration);
        anim.setStartDelay(Math.max(0, startOffset));
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addUpdateListener(a -> fill.setScaleX((float) a.getAnimatedValue()));
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the animator that is still current may finish a stage. A replaced
                // animator's end callback does nothing. cancelCloseProgress removes listeners
                // before cancelling, so a cancel never triggers endAction.
                if (closeProgressAnimator != animation) return;
                closeProgressAnimator = null;
                fill.setScaleX(1f);
                if (endAction != null) endAction.run();
            }
        });
        // One tracked animator serves both progress stages; stage 2 takes over this field from
        // inside stage 1's end callback, after the field has been cleared.
        closeProgressAnimator = anim;
        anim.start();
    }

    /**
     * Scales ad_close_button uniformly unless that view's tag is TAG_NO_CLOSE_SCALE. When there is
     * no button, or the tag blocks scaling, the scale is dropped, and a debug note is logged.
     */
    private void applyCloseScale(float scale) {
        var vh = adViewHolder;
        if (vh == null) {
            return;
        }
        View closeUnit = vh.closeButtonView;
        boolean noScale = closeUnit != null && TAG_NO_CLOSE_SCALE.equals(closeUnit.getTag());
        if (closeUnit != null && !noScale) {
            closeUnit.setScaleX(scale);
            closeUnit.setScaleY(scale);
            if (isDebug) {
                LogDebug("Close button scale=" + scale
                    + " (" + closeUnit.getWidth() + "x" + closeUnit.getHeight() + " dp/px in layout). placement=" + adName);
            }
            return;
        }
        // The note is logged at most once per inflated layout, because inflateAdView resets the
        // flag. A scale within 0.001 of 1 counts as no change: 1.0005 logs nothing, while 1.2 logs
        // once.
        if (isDebug && Math.abs(scale - 1f) > 0.001f && !closeScaleUnsupportedWarned) {
            closeScaleUnsupportedWarned = true;
            LogDebug("closeScale=" + scale + " ignored: layout " + currentLayoutName()
                + (noScale ? " has ad_close_button tagged no_close_scale" : " has no ad_close_button") + ". placement=" + adName);
        }
    }

    /**
     * Fills the optional app icon and app name views with the host application's own icon and
     * label from PackageManager, not with ad assets. Any exception is logged and the views are
     * left as they were.
     */
    private void applyHostAppInfo(AdViewHolder vh, Context context) {
        if (vh.appIconView == null && vh.appNameView == null) {
            return;
        }
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (vh.appIconView != null) {
                Drawable icon = pm.getApplicationIcon(appInfo);
                vh.appIconView.setImageDrawable(icon);
            }
            if (vh.appNameView != null) {
                CharSequence appName = pm.getApplicationLabel(appInfo);
                vh.appNameView.setText(appName);
            }
            if (isDebug) {
                LogDebug("Applied host app info. name=" + pm.getApplicationLabel(appInfo));
            }
        } catch (Exception e) {
            LogError("applyHostAppInfo failed: " + e.getMessage(), e);
        }
    }

    /**
     * The ad currently treated as shown. resolveShowConfig passes it to ShowConfig.resolve, and
     * click and impression reports fall back to it when the callback has no ad.
     */
    protected NativeAd adNative;
    protected ViewGroup adNativeViewGroup;
    protected AdViewHolder adViewHolder;
    protected String adUnitId;
    /** Second ad unit id; empty when none. */
    protected String adUnitId2 = "";
    /**
     * Fixed at construction with indices 0 to slotCount-1; slots are reset in place and never
     * replaced.
     */
    @NonNull protected final AdSlot[] slots;
    @NonNull protected final String adName;
    @NonNull protected final AdType adType;

    // Debug mode flag
    protected final boolean isDebug;
    /** True only while the current placement is on screen (between showAd and hideAd). */
    protected volatile boolean isShowing;
    /** Time of the last render (elapsedRealtime). */
    protected long adRenderedAtMillis;

    protected static final String FB_AD_SOURCE_ID = "11198165126854996598";
    protected static final String FB_AD_SOURCE_NAME = "meta,facebook";
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, so a preloaded ad may be shown for one hour after it was set.
     */
    protected static final long MAX_PRELOAD_LIFETIME_MILLIS = 60L * 60L * 1000L;
    /** Hard cap on a single load request. */
    protected static final long LOAD_TIMEOUT_MILLIS = 30_000L;
    /**
     * Error code passed to onLoadFailedInternal when the load timeout fires before the SDK
     * answers.
     */
    public static final int LOAD_TIMEOUT_ERROR_CODE = -2;
    public static final int LOAD_BACKOFF_ERROR_CODE = -3;
    protected static final float DEFAULT_CLOSE_ALPHA_START = 0.3f;
    protected static final float DEFAULT_CLOSE_ALPHA_END = 1f;
    /** Tag on {@code ad_close_button} that keeps closeScale from being applied. */
    public static final String TAG_NO_CLOSE_SCALE = "no_close_scale";

    /**
     * Start delay of the second progress bar after the first one fills.
     */
    private static final long CLOSE_PROGRESS_STAGE_GAP_MS = 0;
    private static final boolean DEBUG_TINT_CLOSE_HIT = false;

    private static final String TAG = "CKNativeAd";
    /**
     * Name of the Unity GameObject that receives each event through UnitySendMessage.
     */
    private static final String UNITY_RECEIVER = "NativeAdReceiver";

    /**
     * Together with inflateActivityRef, this records what the current view was inflated from, so
     * ensureInflatedLayout can reuse it. The weak reference does not keep a destroyed Activity
     * alive.
     */
    private int inflatedLayoutId;
    private WeakReference<Activity> inflateActivityRef;
    private boolean closeScaleUnsupportedWarned;

    /**
     * Holds only the countdown callbacks. cancelCountdown clears everything on this handler with
     * removeCallbacksAndMessages(null), which leaves the load timeouts on loadHandler untouched.
     */
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Fades the close icon to the "show" alpha when timeShowClose elapses; the button does not
     * become clickable here.
     */
    private final Runnable showCloseButtonRunnable = () -> {
        if (adViewHolder != null && adViewHolder.closeIconView != null)
            adViewHolder.closeIconView.animate().alpha(this.countdownAlphaShow).setDuration(300).start();
    };
    /**
     * Fires at timeCanClickClose. A subclass that returns true from onCloseUnlock replaces the
     * default fade and unlock.
     */
    private final Runnable enableCloseButtonRunnable = () -> {
        // Subclasses may take over unlocking via onCloseUnlock.
        if (!onCloseUnlock()) enableCloseButton();
    };
    /**
     * Seconds still to display. updateTimerTextRunnable counts it down, and enableCloseImmediately
     * sets it to 0.
     */
    private int adCountdownSeconds;
    private float countdownAlphaShow, countdownAlphaEnd;
    private boolean myClickArmed;
    /**
     * Shows the current value, then decrements it and runs again one second later. Example: with 3
     * it shows 3, 2 and 1 at 0 s, 1 s and 2 s, and at 3 s shows the tap-to-continue text or hides
     * the view, depending on openAdCountdownText.
     */
    private final Runnable updateTimerTextRunnable = new Runnable() {
        @Override
        public void run() {
            if (adViewHolder == null || adViewHolder.timeRemainingView == null) return;
            var tv = adViewHolder.timeRemainingView;
            if (adCountdownSeconds > 0) {
                tv.setText(getCountdownText(tv, adCountdownSeconds));
                adCountdownSeconds--;
                countdownHandler.postDelayed(this, 1000);
            } else {
                // Countdown finished: show the "tap to continue" prompt or hide the text.
                if (openAdCountdownText) {
                    tv.setText(R.string.tap_to_continue);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    };

    private ValueAnimator closeProgressAnimator;

    /**
     * Returns the bare number when plainCountdownText is set. Otherwise it formats the seconds
     * into the skip_in_format or remaining_format string resource, chosen by openAdCountdownText.
     */
    private String getCountdownText(TextView timeRemainingView, int seconds) {
        if (plainCountdownText) {
            return String.valueOf(seconds);
        }
        int resId = openAdCountdownText ? R.string.skip_in_format : R.string.remaining_format;
        return timeRemainingView.getContext().getString(resId, seconds);
    }

    private int imageScaleType, mediaAspectRatio;
    private boolean isMute, isSupportMedia;
    private int widthAdIcon, heightAdIcon;
    /**
     * The ad last populated into the current view. bindIfNeeded compares against it to skip
     * rebinding; it is reset on inflate and on destroy.
     */
    private NativeAd boundAd;
    /**
     * Runs the per-slot load timeouts on the main looper, apart from the countdown handler.
     */
    private final Handler loadHandler = new Handler(Looper.getMainLooper());
    /**
     * Selects the skip and tap-to-continue countdown texts instead of the remaining-time text and
     * hiding the view when done.
     */
    protected boolean openAdCountdownText;
    protected boolean plainCountdownText;


    /**
     * Creates one empty AdSlot per index, so slots[i].index == i for every slot.
     */
    protected CKNativeAdBase(@NonNull String adName, boolean isDebug, AdType adType, int slotCount) {
        this.adName = adName;
        this.isDebug = isDebug;
        this.isShowing = false;
        this.adType = adType;
        this.slots = new AdSlot[slotCount];
        for (int i = 0; i < slotCount; i++) this.slots[i] = new AdSlot(i);
    }

    /**
     * Default: every slot requests the primary unit id. A subclass can override this to route some
     * slots to adUnitId2.
     */
    protected String adUnitIdForSlot(AdSlot slot) {
        return adUnitId;
    }
    /** Index of the ad currently shown; single-load placements use 1. */
    protected int currentAdIndex() {
        return 1;
    }
    /** showKind reported with impressions. */
    protected String currentShowKind() {
        return "first";
    }
    /** Gate for showAd; null = OK, otherwise the failure message. Default: usable ad exists. */
    protected String showBlockReason() {
        return hasShowableAd() ? null : "Ad is not loaded yet";
    }
    protected abstract boolean hasShowableAd();

    public static class AdInfo { public String adSourceId = ""; public String adapterClassName = ""; public String adSourceName = ""; }

    /**
     * Compares the ad's loaded adapter info against the fixed source id and name constants using
     * ShowConfig.matchesNetwork.
     */
    protected static boolean isFacebookAd(@NonNull NativeAd nativeAd) {
        return ShowConfig.matchesNetwork(FB_AD_SOURCE_ID, FB_AD_SOURCE_NAME, getAdInfo(nativeAd));
    }

    // region Ad info helpers
    private String getPrecisionTypeName(int precisionType) {
        // Maps the SDK precision constant to the name reported in OnNativeAdPaid; any other value
        // becomes "UNKNOWN".
        if (precisionType == AdValue.PrecisionType.ESTIMATED) {
            return "ESTIMATED";
        }
        if (precisionType == AdValue.PrecisionType.PRECISE) {
            return "PRECISE";
        }
        if (precisionType == AdValue.PrecisionType.PUBLISHER_PROVIDED) {
            return "PUBLISHER_PROVIDED";
        }
        return "UNKNOWN";
    }

    /**
     * Returns "" for a missing ResponseInfo or response id, so debug logs never print null.
     */
    private String getResponseId(ResponseInfo responseInfo) {
        if (responseInfo == null) {
            return "";
        }
        String responseId = responseInfo.getResponseId();
        return responseId != null ? responseId : "";
    }

    /**
     * Builds source details from the adapter that served the ad. Every field stays "" when the ad,
     * its ResponseInfo or the loaded adapter info is missing. The class name is lowercased and has
     * every "com.google.ads.mediation." removed, e.g. "com.google.ads.mediation.Foo.BarAdapter"
     * becomes "foo.baradapter".
     */
    @NonNull
    public static AdInfo getAdInfo(NativeAd ad) {
        AdInfo info = new AdInfo();
        if (ad != null) {
            ResponseInfo responseInfo = ad.getResponseInfo();
            if (responseInfo != null) {
                AdapterResponseInfo adapterInfo = responseInfo.getLoadedAdapterResponseInfo();
                if (adapterInfo != null) {
                    info.adSourceId = adapterInfo.getAdSourceId();
                    info.adapterClassName = adapterInfo.getAdapterClassName().toLowerCase(Locale.US).replace("com.google.ads.mediation.", "");
                    info.adSourceName = adapterInfo.getAdSourceName().toLowerCase(Locale.US);
                }
            }
        }
        return info;
    }
    // endregion

    // region Load
    public void loadAd(String adUnitId, int mediaAspectRatio, int imageScaleType, boolean isMute, boolean isSupportMedia) {
        // Single-unit load with showDouble false.
        loadAd(adUnitId, mediaAspectRatio, imageScaleType, isMute, isSupportMedia, false);
    }

    public void loadAd(String adUnitId, int mediaAspectRatio, int imageScaleType, boolean isMute, boolean isSupportMedia, boolean showDouble) {
        loadAd(adUnitId, "", mediaAspectRatio, imageScaleType, isMute, isSupportMedia, showDouble);
    }

    /**
     * Entry point from Unity. Without an Activity the failure is reported at once with code -1 and
     * isAdPreload false, and no parameters are stored. Otherwise the parameters are stored on the
     * UI thread and the subclass decides which slots to load.
     */
    public void loadAd(String adUnitId, String adUnitId2, int mediaAspectRatio, int imageScaleType, boolean isMute, boolean isSupportMedia, boolean showDouble) {
        Activity activity = getActivity();
        if (activity == null) {
            LogError("loadAd failed: Unity Activity is null");
            notifyLoadFailed("Unity Activity is null", -1, 0, false, adUnitId);
            return;
        }

        activity.runOnUiThread(() -> {
            this.adUnitId = adUnitId;
            // A null second id is stored as "", and surrounding spaces are trimmed, so isEmpty
            // works as the "no second unit" test.
            this.adUnitId2 = adUnitId2 == null ? "" : adUnitId2.trim();
            this.mediaAspectRatio = mediaAspectRatio;
            this.imageScaleType = imageScaleType;
            this.isMute = isMute;
            this.isSupportMedia = isSupportMedia;

            if (isDebug) LogDebug("loadAd requested. showDouble=" + showDouble + ", " + describeLoadParams() + ", slots=" + describeSlots());

            // The stored aspect ratio, mute and media settings are read by sendRequest, and the
            // scale type is read at the next inflate, so they must be set before either of those
            // runs.
            onLoadAdRequested(showDouble);
        });
    }
    // endregion

    protected abstract void onLoadAdRequested(boolean showDouble);

    // region Show
    public void showAd(int x, int y, int width, int height, String showConfigJson, boolean showDouble, boolean showCollapsed, boolean isShowFromRestore, int showAs) {
        // Entry point from Unity. All work runs on the UI thread after ShowConfig.parse turns the
        // JSON into a list of configs.
        Activity activity = getActivity();
        if (activity == null) {
            LogError("Unity Activity is null");
            notifyShowFailed("Unity Activity is null");
            return;
        }

        activity.runOnUiThread(() -> {
            List<ShowConfig> parseConfig = ShowConfig.parse(showConfigJson);
            if (isDebug) {
                LogDebug(String.format(Locale.US,
                    "showAd requested. placement=%s, x=%d, y=%d, width=%d, height=%d, configCount=%d, showDouble=%b, collapse=%b, isShowFromRestore=%b, showAs=%d, isShowing=%b, slots=%s",
                    adName,
                    x,
                    y,
                    width,
                    height,
                    parseConfig.size(),
                    showDouble,
                    showCollapsed,
                    isShowFromRestore,
                    showAs,
                    isShowing,
                    describeSlots()));
                LogDebug("Raw showConfigJson: " + showConfigJson);
                LogDebug("Parse showConfigJson: " + ShowConfig.toJson(parseConfig));
            }

            // The load gate runs before the already-showing check, so a show request with no
            // usable ad reports OnNativeAdShowFailed even while another ad is on screen.
            String blockReason = showBlockReason();
            if (blockReason != null) {
                LogWarning("showAd failed: " + blockReason + ". placement=" + adName + ", slots=" + describeSlots());
                notifyShowFailed(blockReason);
                return;
            }

            // A second show while showing is dropped without any Unity event.
            if (isShowing) {
                if (isDebug) LogWarning("Ad is already showing");
                return;
            }
            // Set before onShow so that hooks and impression handling see the placement as on
            // screen. If onShow throws, the flag is cleared, the countdown is stopped, the view is
            // hidden and the failure is reported.
            isShowing = true;
            try {
                onShow(activity, x, y, width, height, parseConfig, showDouble, showCollapsed, isShowFromRestore, showAs);
            } catch (Exception e) {
                isShowing = false;
                cancelCountdown();
                if (adNativeViewGroup != null) adNativeViewGroup.setVisibility(View.GONE);
                LogError("onShow failed: " + e.getMessage(), e);
                notifyShowFailed("Show failed: " + e.getMessage());
            }
        });
    }

    protected abstract void onShow(@NonNull Activity activity, int x, int y, int width, int height, List<ShowConfig> showConfig, boolean showDouble, boolean showCollapsed, boolean isShowFromRestore, int showAs);
    // endregion

    // region Destroy / Hide
    public void destroyAd() {
        // Without an Activity nothing is torn down.
        Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            if (isDebug) LogDebug("destroyAd requested. placement=" + adName + ", hasNativeAd=" + (adNative != null) + ", hasView=" + (adNativeViewGroup != null) + ", slots=" + describeSlots());
            isShowing = false;
            adRenderedAtMillis = 0;
            // Invalidating every slot's request first makes any callback still in flight a stale
            // no-op, and stale loaded ads are destroyed there.
            for (var slot : slots) resetSlotRequest(slot);
            onDestroy();
            // Focus is cleared before the view is detached from its parent, as in the other places
            // that remove the view.
            if (adNativeViewGroup != null && adNativeViewGroup.getParent() != null) {
                clearAdViewFocus();
                ((ViewGroup) adNativeViewGroup.getParent()).removeView(adNativeViewGroup);
            }
            cancelCountdown();
            // The media view is detached from its content before the slot ads are destroyed.
            if (adViewHolder != null && adViewHolder.mediaView != null) {
                adViewHolder.mediaView.setMediaContent(null);
            }
            // Destroys every slot's ad. adNative and boundAd are then only cleared, since the
            // shown ad is expected to be held by a slot.
            for (var slot : slots) slot.releaseAd();
            adNative = null;
            boundAd = null;
            if (isDebug) LogDebug("Ad destroyed");
        });
    }

    /** Invalidate the slot's pending request (cancels timeout, bumps generation). */
    private void resetSlotRequest(AdSlot slot) {
        cancelLoadTimeout(slot);
        // Bumping the generation is what makes any callback still in flight for the old request
        // ignored.
        slot.generation++;
        slot.loading = false;
        slot.answersUnity = false;
    }

    /**
     * Hides the view but keeps it attached and inflated, so a later show can reuse it.
     * OnNativeAdClosed is sent only when the ad was showing.
     */
    public void hideAd() {
        Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            if (isDebug) LogDebug("hideAd requested. placement=" + adName + ", isShowing=" + isShowing);
            if (!isShowing) {
                if (isDebug) LogWarning("Ad is already hidden");
                return;
            }

            isShowing = false;
            onHide();
            cancelCountdown();
            if (adNativeViewGroup != null) adNativeViewGroup.setVisibility(View.GONE);
            notifyClosed();
        });
    }

    protected abstract void onDestroy();

    protected abstract void onHide();

    /** Hook before the user-initiated close fires the OnNativeAdUserClose callback. Return true to cancel. Default: allow. */
    protected boolean onUserCloseIntercept() {
        return false;
    }

    /** Hook called when the close button unlocks; return true to skip the default enableCloseButton(). Default: enable the button. */
    protected boolean onCloseUnlock() {
        return false;
    }

    /** User tapped the close button/icon. */
    private void onCloseButtonClicked() {
        userCloseAd();
    }
    // endregion

    public final void onApplicationPause(boolean isPause) {
        if (!isShowing) return;
        if (isDebug) LogDebug("onApplicationPause. pause=" + isPause + ", placement=" + adName);
        onApplicationPauseInternal(isPause);
    }

    protected abstract void onApplicationPauseInternal(boolean isPause);

    // region Inflate / bind
    /** Inflate the layout unless it is already inflated for this Activity; returns whether it was inflated. */
    protected boolean ensureInflatedLayout(@NonNull Activity activity, int layoutResId) {
        // Reuse needs both the same layout id and the same live Activity. A cleared weak reference
        // returns null, which never equals the Activity, so it forces a fresh inflate.
        boolean canReuseBinding = adNativeViewGroup != null && inflatedLayoutId == layoutResId;
        boolean sameActivity = inflateActivityRef != null && inflateActivityRef.get() == activity;

        if (canReuseBinding && sameActivity) {
            // Same layout and Activity: reuse the current view.
            return false;
        }

        inflateAdView(activity, layoutResId);
        return true;
    }

    /**
     * Detaches any previous view, inflates a new one without a parent, and rebuilds the holder.
     * The layout must contain a NativeAdView with id native_ad_view, because the holder is built
     * from it.
     */
    protected void inflateAdView(@NonNull Activity activity, int layoutResId) {

        if (adNativeViewGroup != null && adNativeViewGroup.getParent() != null) {
            clearAdViewFocus();
            ((ViewGroup) adNativeViewGroup.getParent()).removeView(adNativeViewGroup);
        }

        if (isDebug) LogDebug("Inflating ad layout " + activity.getResources().getResourceEntryName(layoutResId) + ".xml");
        adNativeViewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(layoutResId, null);
        // Blocking descendant focus keeps the overlay's views from taking focus away from the
        // Unity view.
        adNativeViewGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        adNativeViewGroup.setFocusable(false);
        adViewHolder = createAdViewHolder(adNativeViewGroup.findViewById(R.id.native_ad_view));
        // The new views are empty, so the next bindIfNeeded must populate them even for the same
        // ad.
        boundAd = null;
        closeScaleUnsupportedWarned = false;
        // Stops a progress animation that still refers to the views being replaced.
        cancelCloseProgress();

        // The icon's layout width and height are captured as inflated, before any ad is bound.
        if (adViewHolder.iconView != null && adViewHolder.iconView.getLayoutParams() != null) {
            widthAdIcon  = adViewHolder.iconView.getLayoutParams().width;
            heightAdIcon = adViewHolder.iconView.getLayoutParams().height;
        }

        inflateActivityRef = new WeakReference<>(activity);
        inflatedLayoutId = layoutResId;
    }

    /**
     * Looks up every known asset id, registers the asset views with the NativeAdView, and stores
     * the holder as that view's tag. The main image scale type comes from the imageScaleType
     * stored by the last loadAd.
     */
    @NonNull
    private AdViewHolder createAdViewHolder(@NonNull NativeAdView nativeAdView) {
        ImageView.ScaleType scaleType = getImageScaleType(imageScaleType);

        var vh = new AdViewHolder();
        vh.adView = nativeAdView;

        vh.headlineView = nativeAdView.findViewById(R.id.ad_headline);
        vh.bodyView = nativeAdView.findViewById(R.id.ad_body);
        vh.callToActionView = nativeAdView.findViewById(R.id.ad_call_to_action);
        vh.iconView = nativeAdView.findViewById(R.id.ad_icon);
        vh.starRatingBar = nativeAdView.findViewById(R.id.ad_rating_bar);
        vh.advertiserView = nativeAdView.findViewById(R.id.ad_advertiser);
        // Main image or media view
        vh.mainImageView = nativeAdView.findViewById(R.id.ad_main_image);
        if (vh.mainImageView != null) vh.mainImageView.setScaleType(scaleType);
        vh.mediaView = nativeAdView.findViewById(R.id.ad_media);
        // Countdown
        vh.timeGroup = nativeAdView.findViewById(R.id.ad_time_group);
        vh.timeRemainingView = nativeAdView.findViewById(R.id.ad_time_remaining);
        vh.closeIconView = nativeAdView.findViewById(R.id.ad_close_icon);
        vh.closeButtonView = nativeAdView.findViewById(R.id.ad_close_button);
        vh.numAdShownView = nativeAdView.findViewById(R.id.num_ad_shown);
        vh.clickOverlayView = nativeAdView.findViewById(R.id.ad_click_overlay);
        // A tap on the optional overlay is replayed as a tap on the call-to-action view, so it
        // goes through the registered asset click.
        if (vh.clickOverlayView != null) {
            vh.clickOverlayView.setOnClickListener(v -> {
                if (vh.callToActionView != null) vh.callToActionView.performClick();
            });
        }
        vh.progressGroup = nativeAdView.findViewById(R.id.ad_progress_group);
        vh.progressFill1 = nativeAdView.findViewById(R.id.ad_progress_fill_1);
        vh.progressFill2 = nativeAdView.findViewById(R.id.ad_progress_fill_2);
        // App information
        vh.appIconView = nativeAdView.findViewById(R.id.app_icon);
        vh.appNameView = nativeAdView.findViewById(R.id.ad_app_name);
        // Host app info is applied once at inflate, since it does not depend on the ad.
        applyHostAppInfo(vh, nativeAdView.getContext());

        // Register asset views with the NativeAdView
        vh.adView.setHeadlineView(vh.headlineView);
        vh.adView.setBodyView(vh.bodyView);
        vh.adView.setCallToActionView(vh.callToActionView);
        vh.adView.setIconView(vh.iconView);
        vh.adView.setStarRatingView(vh.starRatingBar);
        vh.adView.setAdvertiserView(vh.advertiserView);
        vh.adView.setMediaView(vh.mediaView);
        vh.adView.setImageView(vh.mainImageView);
        nativeAdView.setTag(vh);

        return vh;
    }

    /** Clear focus inside adNativeViewGroup before it is detached. */
    private void clearAdViewFocus() {
        // Does nothing when no view has been inflated or nothing inside it has focus.
        if (adNativeViewGroup == null) return;
        View focused = adNativeViewGroup.findFocus();
        if (focused != null) focused.clearFocus();
    }

    /**
     * Assumes the view and holder were inflated first; both are dereferenced without checks.
     */
    protected void bringViewToFront() {
        adNativeViewGroup.bringToFront();
        adNativeViewGroup.setVisibility(View.VISIBLE);
        adViewHolder.adView.bringToFront();
    }

    /** Reattach the pre-inflated adNativeViewGroup at x/y of the given size, swapping parents if already attached elsewhere. */
    protected void attachToDecor(@NonNull Activity activity, int x, int y, int width, int height) {
        // Positions the view by top-left margins in FrameLayout params on the decor view, e.g.
        // x=0, y=100, width=1080, height=300. A view already in this decor only gets new params; a
        // view attached elsewhere is moved.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        if (adNativeViewGroup.getParent() != decor) {
            if (adNativeViewGroup.getParent() != null) {
                clearAdViewFocus();
                ((ViewGroup) adNativeViewGroup.getParent()).removeView(adNativeViewGroup);
            }
            decor.addView(adNativeViewGroup, layoutParams);
        } else {
            adNativeViewGroup.setLayoutParams(layoutParams);
        }
    }

    /**
     * Rebinding is skipped only when the same NativeAd instance is already bound to the current
     * view.
     */
    protected void bindIfNeeded(@NonNull NativeAd nativeAd) {
        if (boundAd == nativeAd) return;
        populateNativeAdView(nativeAd);
    }

    /**
     * Maps the Unity-side integer to a scale type: 0 to 7 in order from CENTER to MATRIX. Any
     * other value, e.g. 9, falls back to FIT_CENTER.
     */
    @NonNull
    private ImageView.ScaleType getImageScaleType(int value) {
        if (value == 0) return ImageView.ScaleType.CENTER;
        if (value == 1) return ImageView.ScaleType.CENTER_CROP;
        if (value == 2) return ImageView.ScaleType.CENTER_INSIDE;
        if (value == 3) return ImageView.ScaleType.FIT_CENTER;
        if (value == 4) return ImageView.ScaleType.FIT_END;
        if (value == 5) return ImageView.ScaleType.FIT_START;
        if (value == 6) return ImageView.ScaleType.FIT_XY;
        if (value == 7) return ImageView.ScaleType.MATRIX;
        return ImageView.ScaleType.FIT_CENTER;
    }

    /**
     * Fills text, icon, rating and media or still image from the ad, then hands the ad to the
     * NativeAdView last, after its assets are in place. Text views with null or empty text are
     * hidden instead of showing blank.
     */
    protected void populateNativeAdView(NativeAd nativeAd) {
        var vh = adViewHolder;
        if (isDebug) LogDebug("Populating native ad view. placement=" + adName
                + ", hasHeadline=" + !isNullOrEmpty(nativeAd.getHeadline())
                + ", hasBody=" + !isNullOrEmpty(nativeAd.getBody())
                + ", hasCta=" + !isNullOrEmpty(nativeAd.getCallToAction())
                + ", hasIcon=" + (nativeAd.getIcon() != null)
                + ", hasRating=" + (nativeAd.getStarRating() != null)
                + ", supportMedia=" + isSupportMedia + ", adType=" + adType.toString());
        // The headline view and the icon view are used without null checks, unlike the other
        // assets, so every layout used here must contain both.
        vh.headlineView.setText(nativeAd.getHeadline());
        setTextAndVisibility(vh.bodyView, nativeAd.getBody());
        setTextAndVisibility(vh.callToActionView, nativeAd.getCallToAction());
        setTextAndVisibility(vh.advertiserView, nativeAd.getAdvertiser());

        NativeAd.Image icon = nativeAd.getIcon();
        if (icon != null) {
            vh.iconView.setVisibility(View.VISIBLE);
            vh.iconView.setImageDrawable(icon.getDrawable());
        } else {
            vh.iconView.setVisibility(View.GONE);
        }

        if (vh.starRatingBar != null) {
            Double star = nativeAd.getStarRating();
            if (star != null) {
                vh.starRatingBar.setVisibility(View.VISIBLE);
                vh.starRatingBar.setRating(star.floatValue());
            } else {
                vh.starRatingBar.setVisibility(View.GONE);
            }
        }

        // Without a media view (or media content), show a still image instead
        MediaContent mediaContent = nativeAd.getMediaContent();
        // Media wins only when the layout has a MediaView and the ad has media content. Otherwise
        // the still image path runs, and the other view is hidden in either case.
        boolean hasMedia = vh.mediaView != null && mediaContent != null;
        if (vh.mainImageView != null) {
            if (!hasMedia) {
                // Prefer the media content's main image, else the first image from the image list
                Drawable firstImg = mediaContent != null ? mediaContent.getMainImage() : null;
                // Fallback order: the media content's main image, then the first entry of
                // getImages; with neither, the image view is hidden and a warning is logged.
                if (firstImg == null) {
                    List<NativeAd.Image> images = nativeAd.getImages();
                    if (!images.isEmpty() && images.get(0) != null) {
                        // Get first image from list
                        firstImg = images.get(0).getDrawable();
                        if (isDebug) LogDebug("Fallback image applied. imageCount=" + images.size());
                    } else {
                        LogWarning("Native ad has no fallback images. placement=" + adName);
                    }
                }

                if (firstImg != null) {
                    vh.mainImageView.setImageDrawable(firstImg);
                    vh.mainImageView.setVisibility(View.VISIBLE);
                } else {
                    vh.mainImageView.setVisibility(View.GONE);
                }
            } else {
                vh.mainImageView.setVisibility(View.GONE);
            }
        }

        if (vh.mediaView != null) {
            if (hasMedia) {
                vh.mediaView.setMediaContent(mediaContent);
                vh.mediaView.setVisibility(View.VISIBLE);
            } else {
                vh.mediaView.setVisibility(View.GONE);
            }
        }

        // Registering the ad is what lets the SDK track clicks and impressions on the asset views
        // set in createAdViewHolder.
        vh.adView.setNativeAd(nativeAd);
        boundAd = nativeAd;
    }

    /**
     * A total of 0 or less hides the counter. Otherwise, e.g. (2, 3), both numbers are formatted
     * into the num_ad_format resource.
     */
    protected void updateNumAdShown(int shownCount, int totalCount) {
        var vh = adViewHolder;
        if (vh == null || vh.numAdShownView == null) return;
        if (totalCount <= 0) {
            vh.numAdShownView.setVisibility(View.GONE);
            return;
        }
        vh.numAdShownView.setVisibility(View.VISIBLE);
        vh.numAdShownView.setText(vh.numAdShownView.getContext().getString(R.string.num_ad_format, shownCount, totalCount));
    }

    // endregion

    // region Countdown
    /** Pick the showConfig entry for the current ad. */
    @NonNull
    protected ShowConfig resolveShowConfig(List<ShowConfig> showConfig) {
        // Resolves against adNative, so adNative must be set to the ad being shown before this is
        // called.
        return ShowConfig.resolve(showConfig, adNative, isDebug);
    }

    /**
     * @param myClickAllowed layout supports on-result MyClick click-to-skip
     */
    protected void setupCountdown(@NonNull ShowConfig config, float startAlpha, float visibleAlpha, boolean myClickAllowed) {
        // Uses visibleAlpha both for the first fade and for the unlocked state.
        setupCountdown(config, startAlpha, visibleAlpha, visibleAlpha, myClickAllowed);
    }

    /**
     * Timeline: the close icon starts at startAlpha and fades to showAlpha at timeShowClose
     * seconds. At timeCanClickClose seconds it becomes clickable and fades to endAlpha. Any
     * step set to 0 or less happens right away, and when all three are 0 or less the countdown UI
     * is skipped.
     */
    protected void setupCountdown(@NonNull ShowConfig config, float startAlpha, float showAlpha, float endAlpha, boolean myClickAllowed) {
        // Any previous countdown, its timers and progress bar are cleared first, so calling this
        // again restarts the timeline.
        cancelCountdown();
        if (adViewHolder == null) return;
        // Example: timeRemaining=5, timeShowClose=2, timeCanClickClose=4 shows 5 down to 1, fades
        // the icon in at 2 s, and makes it clickable at 4 s.
        adCountdownSeconds = config.timeRemaining;
        countdownAlphaShow = showAlpha;
        countdownAlphaEnd = endAlpha;
        // Armed only when both the layout allows it and the config asks for it.
        myClickArmed = myClickAllowed && config.myClick;
        if (isDebug) {
            LogDebug("setupCountdown. adSourceId=" + config.adSourceId
                + ", adSourceName=" + config.adSourceName
                + ", timeRemaining=" + config.timeRemaining
                + ", timeShowClose=" + config.timeShowClose
                + ", timeCanClickClose=" + config.timeCanClickClose
                + ", alphaStart=" + startAlpha
                + ", alphaShow=" + showAlpha
                + ", alphaEnd=" + endAlpha
                + ", myClick=" + config.myClick
                + ", myClickArmed=" + myClickArmed
                + ", reloadOnClick=" + config.reloadOnClick
                + ", closeScale=" + config.closeScale);
        }
        // The scale is applied before the early exit, so it holds for the immediate-close path
        // too.
        applyCloseScale(config.closeScale);

        // All three times at 0 or less means no countdown at all: the close control is unlocked at
        // endAlpha straight away.
        if (config.timeRemaining <= 0 && config.timeShowClose <= 0 && config.timeCanClickClose <= 0) {
            enableCloseImmediately(endAlpha); // Don't show countdown
            return;
        }

        if (adViewHolder.timeGroup != null) adViewHolder.timeGroup.setVisibility(View.VISIBLE);
        if (adViewHolder.closeIconView != null) {
            adViewHolder.closeIconView.setVisibility(View.VISIBLE);
            adViewHolder.closeIconView.setAlpha(startAlpha);
        }
        // Close stays locked until the unlock timer fires, or right below when timeCanClickClose
        // is 0 or less.
        setCloseClickable(false);
        if (adViewHolder.timeRemainingView != null)
            adViewHolder.timeRemainingView.setVisibility(View.VISIBLE);

        // A show time of 0 or less sets the show alpha at once instead of fading. Seconds are
        // widened to long before multiplying by 1000.
        if (config.timeShowClose > 0) countdownHandler.postDelayed(showCloseButtonRunnable, (long) config.timeShowClose * 1000);
        else if (adViewHolder.closeIconView != null) adViewHolder.closeIconView.setAlpha(showAlpha);

        // A zero unlock time calls enableCloseButton directly, so the onCloseUnlock hook is not
        // consulted in that case.
        if (config.timeCanClickClose > 0) countdownHandler.postDelayed(enableCloseButtonRunnable, (long) config.timeCanClickClose * 1000);
        else enableCloseButton();

        // Posted instead of run inline; with timeRemaining of 0 or less the first run goes
        // straight to the finished text.
        countdownHandler.post(updateTimerTextRunnable);
        // Runs after the timers are posted; the bars need at least one progress view in the
        // layout.
        startCloseProgress(config);
    }

    /** Stop the countdown and unlock the close button right away at {@code visibleAlpha}. */
    protected void enableCloseImmediately(float visibleAlpha) {
        // Clears pending timers and shows both progress bars full, so no late callback can relock
        // or refade the close control.
        cancelCountdown();
        completeCloseProgress();
        adCountdownSeconds = 0;
        myClickArmed = false;
        var vh = adViewHolder;
        if (vh == null) {
            return;
        }

        if (isDebug) LogDebug("enableCloseImmediately on resume. placement=" + adName + ", alphaEnd=" + visibleAlpha);
        if (vh.timeGroup != null) vh.timeGroup.setVisibility(View.VISIBLE);
        if (vh.closeIconView != null) {
            vh.closeIconView.setVisibility(View.VISIBLE);
            vh.closeIconView.setAlpha(visibleAlpha);
        }
        // Unlocked at once here; the onCloseUnlock hook is bypassed.
        setCloseClickable(true);
        if (vh.timeRemainingView != null) {
            if (openAdCountdownText) {
                vh.timeRemainingView.setText(R.string.tap_to_continue);
            } else {
                vh.timeRemainingView.setVisibility(View.GONE);
            }
        }
    }

    /** Applies closeScale, then unlocks close immediately. */
    protected void enableCloseImmediately(@NonNull ShowConfig config, float visibleAlpha) {
        applyCloseScale(config.closeScale);
        enableCloseImmediately(visibleAlpha);
    }

    /**
     * Make the close button (or the close icon when there is no button) clickable or not.
     * When both exist, only the button carries the click.
     */
    private void setCloseClickable(boolean clickable) {
        // When the layout has both a button and an icon, the icon's listener is always removed, so
        // a tap is handled once, by the button. With only an icon, the icon carries the click.
        var vh = adViewHolder;
        if (vh == null) return;
        View closeUnit = vh.closeButtonView != null ? vh.closeButtonView : vh.closeIconView;
        if (closeUnit == null) return;
        if (vh.closeButtonView != null && vh.closeIconView != null) {
            vh.closeIconView.setOnClickListener(null);
            vh.closeIconView.setClickable(false);
        }
        if (clickable) {
            closeUnit.setClickable(true);
            closeUnit.setOnClickListener(v -> onCloseButtonClicked());
        } else {
            closeUnit.setOnClickListener(null);
            closeUnit.setClickable(false);
        }
    }

    /**
     * Fades the icon to the end alpha over 300 ms and unlocks the close control.
     */
    private void enableCloseButton() {
        var vh = adViewHolder;
        if (vh != null && vh.closeIconView != null)
            vh.closeIconView.animate().alpha(countdownAlphaEnd).setDuration(300).start();
        setCloseClickable(true);
    }

    /**
     * Clears the show, unlock and timer callbacks together, since they all live on
     * countdownHandler, and stops the progress animation.
     */
    protected void cancelCountdown() {
        countdownHandler.removeCallbacksAndMessages(null);
        cancelCloseProgress();
    }
    // endregion

    // region Profit
    private void onAdPaidEvent(@NonNull AdValue adValue, @NonNull String requestAdUnitId) {
        // Converts the SDK value into micros, currency and a precision name, tagged with the unit
        // id that served the ad.
        long valueMicros = adValue.getValueMicros();
        String currencyCode = adValue.getCurrencyCode();
        String precisionType = getPrecisionTypeName(adValue.getPrecisionType());
        if (isDebug) LogDebug("Paid event. valueMicros=" + valueMicros + ", currencyCode=" + currencyCode + ", precisionType=" + precisionType + ", adUnitId=" + requestAdUnitId);
        notifyPaid(valueMicros, currencyCode, precisionType, requestAdUnitId);
    }
    // endregion

    // region Load lifecycle
    /**
     * Start a load request on this slot with a new generation and a timeout.
     * No-op if the slot is already loading.
     *
     * @param ackUnity whether the C# caller must be answered (onAdLoaded/onLoadFailed)
     * @return whether a new request was actually issued
     */
    protected final boolean startLoad(@NonNull AdSlot slot, boolean ackUnity) {
        // A duplicate request sends nothing; a caller that needs an answer joins the in-flight
        // request, while a caller that does not need one leaves the current answersUnity value
        // unchanged.
        if (slot.loading) {
            if (ackUnity) slot.answersUnity = true; // attach this caller to the in-flight request
            if (isDebug) LogDebug("Load already in progress on slot " + slot.index + ", skipping duplicate request: " + adName);
            return false;
        }

        // Marked loading before the hook and the send, so a re-entrant startLoad from onLoadStart
        // is treated as a duplicate.
        slot.loading = true;
        slot.answersUnity = ackUnity;
        onLoadStart(slot);
        sendRequest(slot);
        return true;
    }

    private String describeLoadParams() {
        return "placement=" + adName
                + ", adUnitId=" + adUnitId
                + ", adUnitId2=" + (adUnitId2.isEmpty() ? "(none)" : adUnitId2)
                + ", mediaAspectRatio=" + mediaAspectRatio
                + ", imageScaleType=" + imageScaleType
                + ", isMute=" + isMute
                + ", isSupportMedia=" + isSupportMedia
                + ", adType=" + adType.toString();
    }

    /**
     * Snapshot of all slots with one clock reading, e.g. "[0:fresh 1:loading]".
     */
    protected String describeSlots() {
        long now = SystemClock.elapsedRealtime();
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < slots.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(slots[i].describeState(now));
        }
        return sb.append(']').toString();
    }

    /** Issue the AdLoader request for this slot. Requires a valid Activity; ack on all paths. */
    private void sendRequest(@NonNull AdSlot slot) {
        // The unit id is recorded on the slot before the Activity check, so notifyLoaded and
        // failure reports use the id of this request.
        String requestAdUnitId = adUnitIdForSlot(slot);
        slot.requestAdUnitId = requestAdUnitId;
        Activity activity = getActivity();
        // Without an Activity the request fails at once: no generation bump and no timeout are
        // scheduled.
        if (activity == null) {
            LogError("sendRequest failed: Unity Activity is null. slot=" + slot.index);
            finishLoadFailure(slot, "Unity Activity is null", -1, 0);
            return;
        }
        // The captured generation ties every listener callback below to this exact request.
        final int generation = ++slot.generation;
        // Holds the loaded ad for the listener callbacks.
        final NativeAd[] receivedNativeAdHolder = new NativeAd[1];
        // The array acts as a mutable cell, filled when the ad arrives so that click and
        // impression callbacks report the ad from this request.
        if (isDebug) LogDebug("Starting native ad load. slot=" + slot.index + ", generation=" + generation + ", answersUnity=" + slot.answersUnity + ", requestAdUnitId=" + requestAdUnitId + ", " + describeLoadParams());
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(isMute).build();
        // native mediaAspectRatio value
        int mediaRatio = getMediaAspectRatio(mediaAspectRatio);
        // AdChoices: top left for Banner, top right for BannerCollapse, bottom right for the rest
        int choicePosition;
        // AdChoices corner by placement type: Banner top-left, BannerCollapse top-right, every
        // other type bottom-right.
        if (adType == AdType.Banner) choicePosition = NativeAdOptions.ADCHOICES_TOP_LEFT;
        else if (adType == AdType.BannerCollapse) choicePosition = NativeAdOptions.ADCHOICES_TOP_RIGHT;
        else choicePosition = NativeAdOptions.ADCHOICES_BOTTOM_RIGHT;
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setMediaAspectRatio(mediaRatio).setAdChoicesPlacement(choicePosition).setVideoOptions(videoOptions).build();
        AdLoader.Builder builder = new AdLoader.Builder(activity, requestAdUnitId).withNativeAdOptions(adOptions);
        // Loaded ads go through the stale-generation check in onNativeAdLoaded before any subclass
        // sees them.
        AdLoader adLoader = builder.forNativeAd(nativeAd -> {
            receivedNativeAdHolder[0] = nativeAd;
            onNativeAdLoaded(slot, nativeAd, generation, requestAdUnitId);
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                // A failure for an invalidated request is dropped, so it cannot end a newer
                // request on the same slot.
                if (generation != slot.generation) {
                    if (isDebug) LogDebug("Ignoring stale load failure. slot=" + slot.index + ", callbackGeneration=" + generation + ", currentGeneration=" + slot.generation);
                    return;
                }
                cancelLoadTimeout(slot);
                // Elapsed time from the send to the failure callback, in milliseconds.
                long loadTimeMs = SystemClock.elapsedRealtime() - slot.requestStartedAtMillis;
                String msg = error != null ? error.getMessage() : "Error is null";
                int code = error != null ? error.getCode() : -1;
                if (isDebug) LogDebug("Native ad failed to load. slot=" + slot.index + ", generation=" + generation + ", errorCode=" + code + ", loadTimeMs=" + loadTimeMs + ", " + msg);
                finishLoadFailure(slot, msg, code, loadTimeMs);
            }

            @Override
            public void onAdClicked() {
                if (isDebug) LogDebug("Ad clicked. placement=" + adName + ", slot=" + slot.index);
                notifyClicked(receivedNativeAdHolder[0], requestAdUnitId);
                onAdClickedInternal();
            }

            @Override
            public void onAdImpression() {
                if (isDebug) LogDebug("Ad impression recorded. placement=" + adName + ", slot=" + slot.index);
                // Mark the slot's ad consumed when the impressed ad is still current in the slot.
                NativeAd rendered = receivedNativeAdHolder[0];
                // The impression consumes the slot only if the slot still holds this same ad. A
                // slot that has since swapped in another ad keeps it usable.
                if (rendered != null && slot.ad == rendered) slot.impressionRecorded = true;
                // Index and show kind come from the subclass at the time of the impression, not at
                // load time.
                notifyImpression(rendered, currentAdIndex(), currentShowKind(), requestAdUnitId);
            }
        }).build();

        // The start time and the timeout are set just before the SDK call, so the timeout window
        // covers only the request itself.
        slot.requestStartedAtMillis = SystemClock.elapsedRealtime();
        scheduleLoadTimeout(slot, generation);
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /** Arm (or re-arm) the hard load timeout for this slot request identified by generation. */
    private void scheduleLoadTimeout(@NonNull AdSlot slot, int generation) {
        // Re-arming removes any older timer for the slot first, so at most one timeout per slot is
        // pending.
        cancelLoadTimeout(slot);
        Runnable timeout = () -> {
            slot.loadTimeoutRunnable = null;
            // A timer that survived a later request on the slot does nothing.
            if (generation != slot.generation) return;
            long loadTimeMs = SystemClock.elapsedRealtime() - slot.requestStartedAtMillis;
            slot.generation++; // invalidate so a late callback becomes a stale no-op
            LogWarning("Native ad load timed out. slot=" + slot.index + ", generation=" + generation + ", loadTimeMs=" + loadTimeMs + ", timeoutMillis=" + LOAD_TIMEOUT_MILLIS + ", placement=" + adName);
            finishLoadFailure(slot, "Load timed out after " + LOAD_TIMEOUT_MILLIS + "ms", LOAD_TIMEOUT_ERROR_CODE, loadTimeMs);
        };
        slot.loadTimeoutRunnable = timeout;
        // Example: a request sent at elapsedRealtime 10,000 with no answer fails at 40,000 with
        // code LOAD_TIMEOUT_ERROR_CODE.
        loadHandler.postDelayed(timeout, LOAD_TIMEOUT_MILLIS);
    }

    private void cancelLoadTimeout(@NonNull AdSlot slot) {
        if (slot.loadTimeoutRunnable == null) return;
        loadHandler.removeCallbacks(slot.loadTimeoutRunnable);
        slot.loadTimeoutRunnable = null;
    }

    /** Terminal failure for this slot's current request. */
    private void finishLoadFailure(@NonNull AdSlot slot, String message, int errorCode, long loadTimeMs) {
        // Loading is cleared before the hook so the subclass can retry at once with startLoad;
        // answersUnity is cleared only after the hook has read it.
        slot.loading = false;
        onLoadFailedInternal(slot, message, errorCode, loadTimeMs);
        slot.answersUnity = false;
    }

    public boolean isAdLoaded() {
        return hasShowableAd();
    }

    /** Whether an ad loaded at adLoadedAtMillis is too old to show; 0 counts as expired. */
    protected boolean isPreloadExpired(long adLoadedAtMillis) {
        // A timestamp of 0 means nothing has been loaded and is treated as expired.
        if (adLoadedAtMillis == 0) return true;
        return SystemClock.elapsedRealtime() - adLoadedAtMillis >= MAX_PRELOAD_LIFETIME_MILLIS;
    }

    /** Record the time the ad was rendered. */
    protected void markRendered() {
        adRenderedAtMillis = SystemClock.elapsedRealtime();
    }

    /** Hook called before the slot's request is sent. */
    protected void onLoadStart(@NonNull AdSlot slot) {
    }

    /** Called when the slot's current request fails or times out. */
    protected abstract void onLoadFailedInternal(@NonNull AdSlot slot, String message, int errorCode, long loadTimeMs);

    /** Called with an ad from the slot's current request. */
    protected abstract void onAdLoaded(@NonNull AdSlot slot, @NonNull NativeAd nativeAd);

    protected abstract void onAdClickedInternal();

    /** AdLoader callback; destroys ads from stale requests. */
    private void onNativeAdLoaded(@NonNull AdSlot slot, @NonNull NativeAd nativeAd, int generation, @NonNull String requestAdUnitId) {
        // Logs the full response info in debug builds, before the staleness check.
        if (isDebug) LogDebug(nativeAd.getResponseInfo().toString());
        // An ad from an invalidated request is destroyed here, because no slot will own it.
        if (generation != slot.generation) {
            if (isDebug) LogDebug("Ignoring stale loaded ad. slot=" + slot.index + ", callbackGeneration=" + generation + ", currentGeneration=" + slot.generation);
            nativeAd.destroy();
            return;
        }

        cancelLoadTimeout(slot);
        slot.loading = false; // must precede onAdLoaded: impl may start the next load synchronously
        // Set paid event for tracking revenue
        nativeAd.setOnPaidEventListener(adValue -> onAdPaidEvent(adValue, requestAdUnitId));
        // The paid listener was attached first, so revenue events are reported with the unit id of
        // the request that loaded this ad.
        onAdLoaded(slot, nativeAd);
        // Cleared after the hook, matching finishLoadFailure, so onAdLoaded can read whether Unity
        // must be answered.
        slot.answersUnity = false;
    }
    // endregion

    // region Event -> JNI -> C#
    protected void notifyLoadFailed(String errorMessage, int errorCode, long loadTimeMs, boolean isAdPreload, String adUnitId) {
        // A null unit id is sent as "". A null error message drops the "error" key, because
        // JSONObject.put with a null value removes the key.
        sendUnityEvent("OnNativeAdLoadFailed",
                "error", errorMessage,
                "errorCode", errorCode,
                "loadTimeMs", loadTimeMs,
                "isAdPreload", isAdPreload,
                "adUnitId", adUnitId != null ? adUnitId : "");
    }

    /**
     * slotIndex must be a valid index into slots, since the reported unit id is read from that
     * slot.
     */
    protected void notifyLoaded(@NonNull NativeAd ad, int slotIndex, boolean isAdPreload, boolean isReused, int showAs) {
        String adSource = getLoadedAdSourceName(ad);
        long loadTimeMs = getLoadLatencyMillis(ad);
        if (isDebug) {
            ResponseInfo responseInfo = ad.getResponseInfo();
            LogDebug("Native ad loaded. slot=" + slotIndex + ", adSource=" + adSource + ", loadTimeMs=" + loadTimeMs
                    + ", responseId=" + getResponseId(responseInfo)
                    + ", hasMedia=" + (ad.getMediaContent() != null)
                    + ", imageCount=" + ad.getImages().size()
                    + ", isAdPreload=" + isAdPreload + ", isReused=" + isReused + ", showAs=" + showAs
                    + ", adUnitId=" + slots[slotIndex].requestAdUnitId);
        }
        sendUnityEvent("OnNativeAdLoaded",
                "adSource", adSource,
                "loadTimeMs", loadTimeMs,
                "isAdPreload", isAdPreload,
                "isReused", isReused,
                "showAs", showAs,
                "adUnitId", slots[slotIndex].requestAdUnitId);
    }

    /**
     * Prefers the adapter's source name and falls back to the shortened adapter class name when
     * the name is empty.
     */
    protected String getLoadedAdSourceName(NativeAd ad) {
        AdInfo info = getAdInfo(ad);
        return !info.adSourceName.isEmpty() ? info.adSourceName : info.adapterClassName;
    }

    /**
     * Returns -1 whenever the ad, its response info or the loaded adapter info is missing.
     */
    protected long getLoadLatencyMillis(NativeAd ad) {
        if (ad == null) {
            return -1;
        }
        ResponseInfo responseInfo = ad.getResponseInfo();
        if (responseInfo == null) {
            return -1;
        }
        AdapterResponseInfo adapterInfo = responseInfo.getLoadedAdapterResponseInfo();
        return adapterInfo == null ? -1 : adapterInfo.getLatencyMillis();
    }

    protected void notifyShowFailed(String errorMessage) {
        sendUnityEvent("OnNativeAdShowFailed",
                "error", errorMessage);
    }

    /**
     * With no ad from the callback, source details come from adNative; a null show kind is
     * reported as "first".
     */
    protected void notifyImpression(NativeAd ad, int adIndex, String showKind, String adUnitId) {
        AdInfo info = getAdInfo(ad != null ? ad : adNative);
        sendUnityEvent("OnNativeAdImpression",
                "adSourceId", info.adSourceId,
                "adapterClassName", info.adapterClassName,
                "adSourceName", info.adSourceName,
                "layout", currentLayoutName(),
                "adIndex", adIndex,
                "showKind", showKind != null ? showKind : "first",
                "adUnitId", adUnitId);
    }

    protected void notifyClosed() {
        sendUnityEvent("OnNativeAdClosed");
    }

    protected void notifyOpened() {
        sendUnityEvent("OnNativeAdOpened");
    }

    /**
     * Falls back to adNative when the listener has no ad yet.
     */
    protected void notifyClicked(NativeAd ad, String adUnitId) {
        NativeAd clickedAd = ad != null ? ad : adNative;
        AdInfo info = getAdInfo(clickedAd);
        sendUnityEvent("OnNativeAdClicked",
                "adSourceId", info.adSourceId,
                "adapterClassName", info.adapterClassName,
                "adSourceName", info.adSourceName,
                "layout", currentLayoutName(),
                "adUnitId", adUnitId);
    }

    /**
     * Gives the entry name of the inflated layout resource, or "" before any layout is inflated.
     */
    private String currentLayoutName() {
        if (inflatedLayoutId != 0 && adNativeViewGroup != null) {
            return adNativeViewGroup.getResources().getResourceEntryName(inflatedLayoutId);
        }
        return "";
    }

    protected void notifyPaid(long valueMicros, String currencyCode, String precisionType, String adUnitId) {
        sendUnityEvent("OnNativeAdPaid",
                "valueMicros", valueMicros,
                "currencyCode", currencyCode,
                "precisionType", precisionType,
                "adUnitId", adUnitId);
    }

    protected void notifyUserClose() {
        sendUnityEvent("OnNativeAdUserClose");
    }

    /**
     * Sends OnNativeAdUserClose unless a subclass claims the close through onUserCloseIntercept.
     * The ad is not hidden here.
     */
    private void userCloseAd() {
        if (isDebug) LogDebug("User close ad. placement=" + adName);
        if (onUserCloseIntercept()) {
            return;
        }
        notifyUserClose();
    }

    /** Fill the first bar until the close icon shows, then the second until close unlocks. */
    private void startCloseProgress(@NonNull ShowConfig config) {
        // Skipped entirely when the layout has neither progress bar; both bars are reset to empty
        // before filling.
        var vh = adViewHolder;
        if (vh == null || (vh.progressFill1 == null && vh.progressFill2 == null)) return;

        cancelCloseProgress();
        if (vh.progressGroup != null) vh.progressGroup.setVisibility(View.VISIBLE);
        resetFill(vh.progressFill1);
        resetFill(vh.progressFill2);

        // Bar 1 fills until the icon shows and bar 2 fills for the remaining time until unlock.
        // Example: timeShowClose=3, timeCanClickClose=5 gives 3000 ms and then 2000 ms.
        long fillMs = Math.max(0, config.timeShowClose) * 1000L;
        // When unlock comes before or together with the show time, e.g. 2 s against 3 s, the
        // difference clamps to 0 and bar 2 fills at once when bar 1 ends.
        long clickMs = Math.max(0L, config.timeCanClickClose * 1000L - fillMs);

        animateFill(vh.progressFill1, fillMs, 0,
                () -> animateFill(vh.progressFill2, clickMs, CLOSE_PROGRESS_STAGE_GAP_MS, null));
    }

    /** Stop the progress animation and show both bars fully filled. */
    private void completeCloseProgress() {
        // Cancels first so a running animation cannot reset the bars after they are set full.
        cancelCloseProgress();
        var vh = adViewHolder;
        if (vh == null) return;
        if (vh.progressGroup != null) vh.progressGroup.setVisibility(View.VISIBLE);
        if (vh.progressFill1 != null) {
            vh.progressFill1.setPivotX(0f);
            vh.progressFill1.setScaleX(1f);
        }
        if (vh.progressFill2 != null) {
            vh.progressFill2.setPivotX(0f);
            vh.progressFill2.setScaleX(1f);
        }
    }

    private void cancelCloseProgress() {
        ValueAnimator animator = closeProgressAnimator;
        closeProgressAnimator = null;
        if (animator == null) return;
        // Listeners are removed before cancel, so the cancel does not run the end callback that
        // would start the next stage.
        animator.removeAllListeners();
        animator.cancel();
    }

    private static void resetFill(View fill) {
        if (fill == null) return;
        fill.setPivotX(0f);
        fill.setScaleX(0f);
    }
    // endregion

    // region General functions
    private int convertDpToPx(float dp) {
        if (getActivity() == null) return 0;
        float density = getActivity().getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Null views are ignored; null or empty text hides the view instead of showing it blank.
     */
    private void setTextAndVisibility(TextView view, String text) {
        if (view == null) return;
        if (text != null && !text.isEmpty()) {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Taken from UnityPlayer.currentActivity on every call and may be null, which the entry points
     * check.
     */
    protected Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Params alternate key and value, added after "adName". An odd trailing key is ignored, e.g.
     * five params give two pairs. If building the JSON throws, a payload with only adName is sent,
     * so the event still reaches Unity.
     */
    private void sendUnityEvent(String eventName, Object... params) {
        try {
            JSONObject json = new JSONObject();
            json.put("adName", adName);
            for (int i = 0; i + 1 < params.length; i += 2) {
                String key = String.valueOf(params[i]);
                Object value = params[i + 1];
                json.put(key, value);
            }
            sendUnityMessage(eventName, json.toString());
        } catch (JSONException e) {
            LogError("Build JSON payload failed: " + e.getMessage(), e);
            sendUnityMessage(eventName, "{\"adName\":\"" + adName + "\"}");
        }
    }

    private void sendUnityMessage(String eventName, String payload) {
        // Unity calls the method named eventName on the receiver object, with the JSON string as
        // its argument.
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, eventName, payload);
    }

    /**
     * Maps the Unity-side integer: 0 to UNKNOWN, 1 to ANY, 2 to LANDSCAPE, 3 to PORTRAIT, 4 to
     * SQUARE. Any other value, e.g. 7, falls back to ANY.
     */
    private int getMediaAspectRatio(int value) {
        if (value == 0) return NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_UNKNOWN;
        if (value == 1) return NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY;
        if (value == 2) return NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE;
        if (value == 3) return NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT;
        if (value == 4) return NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_SQUARE;
        return NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY;
    }

    protected static boolean isLandscape(@NonNull Activity activity) {
        // An explicitly requested landscape or portrait orientation decides the answer without
        // looking at the current configuration.
        int ori = activity.getRequestedOrientation();
        switch (ori) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return true;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                return false;
            default:
                break;
        }

        // For unspecified or sensor-driven requests, the current configuration's orientation
        // decides.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    // endregion

    // region Log
    protected void LogDebug(String message) {
        // Every log line repeats the tag inside the message after an "[SDK]:" prefix.
        Log.d(TAG, "[SDK]: " + TAG + ": " + message);
    }

    protected void LogError(String message) {
        Log.e(TAG, "[SDK]: " + TAG + ": " + message);
    }

    protected void LogError(String message, @NonNull Throwable t) {
        Log.e(TAG, "[SDK]: " + TAG + ": " + message, t);
    }

    protected void LogWarning(String message) {
        Log.w(TAG, "[SDK]: " + TAG + ": " + message);
    }
    // endregion

}
