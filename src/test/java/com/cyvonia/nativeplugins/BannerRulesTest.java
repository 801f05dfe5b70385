/*
 * Checks banner rules through CKNativeAdManager: a 30 s hold on loads after a failure, a 30 s
 * timeout for unanswered loads, hiding a stale main image, a 5 s floor on auto-refresh, a reload
 * after a clicked banner resumes, and layout choice by orientation and collapse flag. Two shadows
 * stand in for the ad service, each enabled only by its own test's Config with the ads package
 * instrumented: one never answers a load, the other serves ads without media content.
 */
package com.cyvonia.nativeplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class BannerRulesTest extends UnityHostTest {
    /** An ad service that never answers. */
    @Implements(AdLoader.class)
    public static class ShadowSilentAdLoader {
        /**
         * The empty body drops the request, so neither success nor failure ever arrives and only
         * the plugin's own timeout can end the load.
         */
        @Implementation
        protected void loadAd(AdRequest request) {
        }
    }

    /** Ads without media content, whose only image is their icon while withImages holds. */
    @Implements(NativeAd.class)
    public static class ShadowNativeAdWithoutMedia {
        /**
         * Static so a test can switch it between the first load and a refresh; each getImages call
         * reads it.
         */
        static boolean withImages;
        @RealObject NativeAd realAd;

        @Implementation
        protected MediaContent getMediaContent() {
            return null;
        }

        @Implementation
        protected List<NativeAd.Image> getImages() {
            // Returns the ad's own icon as its single image, or an empty list.
            return withImages ? List.of(realAd.getIcon()) : List.of();
        }
    }

    @Test
    public void aFailedLoadHoldsLoadsBackForThirtySeconds() throws Exception {
        ads.createAdPlacement("banner", 0, 0);
        load("banner", "ca-app-pub-1/x");
        assertEquals(1, last("OnNativeAdLoadFailed").getInt("errorCode"));

        load("banner", AD_UNIT);
        // Within the hold even a valid unit fails at once with the backoff code.
        assertEquals(CKNativeAdBase.LOAD_BACKOFF_ERROR_CODE, last("OnNativeAdLoadFailed").getInt("errorCode"));
        // Once 30 s have passed the hold lifts and the same load succeeds.
        run(30_000);
        load("banner", AD_UNIT);
        assertEquals(AD_UNIT, last("OnNativeAdLoaded").getString("adUnitId"));
    }

    @Test
    @Config(shadows = ShadowSilentAdLoader.class, instrumentedPackages = "com.google.android.gms.ads")
    public void aLoadWithoutAnswerFailsAfterThirtySeconds() throws Exception {
        ads.createAdPlacement("banner", 0, 0);
        load("banner", AD_UNIT);
        run(29_900);
        assertTrue(events("OnNativeAdLoadFailed").isEmpty());

        // 29.9 s plus 0.2 s crosses the 30 s mark, so the timeout failure arrives only now.
        run(200);
        assertEquals(CKNativeAdBase.LOAD_TIMEOUT_ERROR_CODE, last("OnNativeAdLoadFailed").getInt("errorCode"));
    }

    @Test
    @Config(shadows = ShadowNativeAdWithoutMedia.class, instrumentedPackages = "com.google.android.gms.ads")
    public void anAdWithoutImagesHidesThePreviousAdsImage() throws Exception {
        ads.createAdPlacement("banner", 0, 5);
        ShadowNativeAdWithoutMedia.withImages = true;
        loadAndShow("banner", AD_UNIT, "");
        View mainImage = topAdView().findViewById(R.id.ad_main_image);
        assertEquals(View.VISIBLE, mainImage.getVisibility());

        ShadowNativeAdWithoutMedia.withImages = false;
        // The 5 s refresh brings an ad with no images into the same view, and its main image must
        // turn GONE instead of keeping the old picture.
        run(5_000);
        assertEquals(2, events("OnNativeAdImpression").size());
        assertEquals(View.GONE, mainImage.getVisibility());
    }

    @Test
    public void refreshUnderFiveSecondsWaitsFive() throws Exception {
        ads.createAdPlacement("banner", 0, 2);
        loadAndShow("banner", AD_UNIT, "");
        // A 2 s refresh is raised to 5 s: nothing reloads by 4.5 s, and a second load lands by 5.5
        // s.
        run(4_500);
        assertEquals(1, events("OnNativeAdLoaded").size());

        run(1_000);
        assertEquals(2, events("OnNativeAdLoaded").size());
    }

    @Test
    public void clickedBannerReloadsOnResume() throws Exception {
        ads.createAdPlacement("banner", 0, 0);
        loadAndShow("banner", AD_UNIT, "");
        String clicked = shownText(R.id.ad_headline);

        tap(R.id.ad_call_to_action);
        last("OnNativeAdClicked");
        // Pausing and resuming after the click triggers a reload, seen as a second load and a new
        // headline.
        ads.onApplicationPause(true);
        ads.onApplicationPause(false);
        run(0);
        assertEquals(2, events("OnNativeAdLoaded").size());
        assertNotEquals(clicked, shownText(R.id.ad_headline));
    }

    @Test
    public void layoutFollowsOrientationAndCollapse() throws Exception {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ads.createAdPlacement("banner", 0, 0);
        ads.createAdPlacement("mrec", 3, 0);
        load("banner", AD_UNIT);
        load("mrec", AD_UNIT);
        ads.showAd("banner", 0, 0, 1920, 120, "", false, false, false, 0);
        // The eighth argument set to true picks the collapse layout for the type 3 mrec.
        ads.showAd("mrec", 0, 0, 600, 500, "", false, true, false, 0);
        run(0);

        assertEquals("native_banner_land_01", events("OnNativeAdImpression").get(0).getString("layout"));
        assertEquals("native_mrec_collapse_01", events("OnNativeAdImpression").get(1).getString("layout"));
    }
}
