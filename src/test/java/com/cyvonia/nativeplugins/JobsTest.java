/*
 * Exercises each job the Unity game asks of CKNativeAdManager and checks the JSON events that come
 * back: creating placements, loading, isAdLoaded, showing banners and fullscreen ads, double
 * shows, reload on click, impression and revenue reports, hide, destroy and pause. Fullscreen
 * timing is read from the view state second by second. The last test checks that PlayerPrefsSeeder
 * writes one preferences file holding its value twice.
 */
package com.cyvonia.nativeplugins;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.QueuedWork;
import android.view.View;
import android.widget.FrameLayout;

import com.velverex.PlayerPrefsSeeder;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** One test a job, driven through CKNativeAdManager as the Unity game calls it. */
public class JobsTest extends UnityHostTest {
    /**
     * Countdown of 3 s, close icon fading in from 1 s, close tappable at 2 s; with no adSourceId
     * or adSourceName this is the default entry for any ad.
     */
    private static final String FULLSCREEN = "[{\"timeRemaining\":3,\"timeShowClose\":1,\"timeCanClickClose\":2}]";

    @Test
    public void createMapsTheTypeAndIgnoresARepeatedName() throws Exception {
        ads.createAdPlacement("mrec", 3, 0);
        // A repeated name is ignored, so mrec keeps type 3 and shows the mrec layout rather than
        // an interstitial.
        ads.createAdPlacement("mrec", 1, 0);
        ads.createAdPlacement("collapse", 4, 0);
        loadAndShow("mrec", AD_UNIT, "");
        loadAndShow("collapse", AD_UNIT, "");

        assertEquals("native_mrec_01", events("OnNativeAdImpression").get(0).getString("layout"));
        assertEquals("native_banner_collapse_01", events("OnNativeAdImpression").get(1).getString("layout"));
    }

    @Test
    public void loadAnswersLoadedOrFailed() throws Exception {
        ads.createAdPlacement("banner", 0, 0);
        ads.createAdPlacement("inter", 1, 0);
        ads.loadAd("banner", META_AD_UNIT, 1, 1, true, true);
        // An id that is not an ad unit fails with error code 1, reported on the inter placement.
        ads.loadAd("inter", "not-an-ad-unit", 1, 1, true, true);
        run(0);

        JSONObject loaded = last("OnNativeAdLoaded");
        assertEquals("banner", loaded.getString("adName"));
        assertEquals("meta audience network", loaded.getString("adSource"));
        assertEquals(META_AD_UNIT, loaded.getString("adUnitId"));
        assertFalse(loaded.getBoolean("isAdPreload"));
        assertFalse(loaded.getBoolean("isReused"));
        JSONObject failed = last("OnNativeAdLoadFailed");
        assertEquals("inter", failed.getString("adName"));
        assertEquals(1, failed.getInt("errorCode"));
        assertFalse(failed.getBoolean("isAdPreload"));
    }

    @Test
    public void isAdLoadedAfterALoad() {
        ads.createAdPlacement("inter", 1, 0);
        assertFalse(ads.isAdLoaded("inter"));
        load("inter", AD_UNIT);
        assertTrue(ads.isAdLoaded("inter"));
        // An unknown placement name answers false.
        assertFalse(ads.isAdLoaded("unknown"));
    }

    @Test
    public void showBannerAtItsPlaceAndShowItAgain() throws Exception {
        ads.createAdPlacement("banner", 0, 0);
        load("banner", AD_UNIT);
        // x 10 and y 20 become the left and top margins of the banner's FrameLayout params, and
        // 600 becomes its width.
        ads.showAd("banner", 10, 20, 600, 100, "", false, false, false, 0);
        run(0);

        last("OnNativeAdOpened");
        View banner = topAdView();
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(10, place.leftMargin);
        assertEquals(20, place.topMargin);
        assertEquals(600, place.width);
        assertTrue(shownText(R.id.ad_headline).startsWith("Test ad #"));
        // Hide only sets the view GONE, and a second showAd makes it visible again at once, with
        // no looper run in between.
        ads.hideAd("banner");
        assertEquals(View.GONE, banner.getVisibility());
        ads.showAd("banner", 10, 20, 600, 100, "", false, false, false, 0);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void showFullscreenCountsDownThenUnlocksClose() throws Exception {
        ads.createAdPlacement("inter", 1, 0);
        // Trace of FULLSCREEN: at 0 s the text reads 3s remaining, close is locked, the icon is
        // faint and the first progress fill is empty. At 1 s the text reads 2s remaining and close
        // stays locked. At 2 s close unlocks and the first fill is full. At 3 s the second fill is
        // full, the icon is opaque and the countdown is gone.
        loadAndShow("inter", AD_UNIT, FULLSCREEN);
        View ad = topAdView();
        View close = ad.findViewById(R.id.ad_close_button);
        View closeIcon = ad.findViewById(R.id.ad_close_icon);

        last("OnNativeAdOpened");
        assertEquals("3s remaining", shownText(R.id.ad_time_remaining));
        assertEquals("Close", shownText(R.id.ad_close_button));
        assertFalse(close.isClickable());
        assertTrue(closeIcon.getAlpha() < 0.5f);
        assertEquals(0f, ad.findViewById(R.id.ad_progress_fill_1).getScaleX(), 0.01f);
        // The ad counter stays hidden for a single show.
        assertEquals(View.GONE, ad.findViewById(R.id.num_ad_shown).getVisibility());
        run(1000);
        assertEquals("2s remaining", shownText(R.id.ad_time_remaining));
        assertFalse(close.isClickable());
        run(1000);
        assertTrue(close.isClickable());
        assertEquals(1f, ad.findViewById(R.id.ad_progress_fill_1).getScaleX(), 0.01f);
        run(1000);
        assertEquals(1f, ad.findViewById(R.id.ad_progress_fill_2).getScaleX(), 0.01f);
        assertEquals(1f, closeIcon.getAlpha(), 0.01f);
        assertEquals(View.GONE, ad.findViewById(R.id.ad_time_remaining).getVisibility());
    }

    @Test
    public void closeTapShowsTheSecondAdBeforeTellingUnity() throws Exception {
        ads.createAdPlacement("inter", 1, 0);
        ads.loadAd("inter", AD_UNIT, 1, 1, true, true, true);
        run(0);
        // Shows both loaded ads in turn, with close unlocking after 1 s.
        ads.showAd("inter", 0, 0, 1080, 1920, "[{\"timeCanClickClose\":1}]", true, false, false, 0);
        run(0);
        assertEquals("1/2", shownText(R.id.num_ad_shown));
        String firstHeadline = shownText(R.id.ad_headline);

        run(1000);
        tap(R.id.ad_close_button);
        // The first close tap swaps in the second ad with a double impression and sends no
        // user-close yet.
        assertTrue(events("OnNativeAdUserClose").isEmpty());
        assertEquals("2/2", shownText(R.id.num_ad_shown));
        assertNotEquals(firstHeadline, shownText(R.id.ad_headline));
        assertEquals("double", last("OnNativeAdImpression").getString("showKind"));
        run(1000);
        // Only the tap on the second ad's close reaches Unity as OnNativeAdUserClose.
        tap(R.id.ad_close_button);
        last("OnNativeAdUserClose");
    }

    @Test
    public void clickReloadsTheShownAdInPlace() throws Exception {
        ads.createAdPlacement("inter", 1, 0);
        loadAndShow("inter", AD_UNIT, "[{\"reloadOnClick\":true}]");
        String clickedHeadline = shownText(R.id.ad_headline);

        // A tap on the click overlay reports a click with a fullscreen layout. Within 300 ms a new
        // ad loads as a preload and replaces the shown one, reported as the second impression of
        // kind click.
        tap(R.id.ad_click_overlay);
        assertTrue(last("OnNativeAdClicked").getString("layout").startsWith("native_fullscreen_0"));
        run(300);
        assertTrue(last("OnNativeAdLoaded").getBoolean("isAdPreload"));
        assertNotEquals(clickedHeadline, shownText(R.id.ad_headline));
        JSONObject impression = last("OnNativeAdImpression");
        assertEquals("click", impression.getString("showKind"));
        assertEquals(2, impression.getInt("adIndex"));
    }

    @Test
    public void impressionAndRevenueReachUnity() throws Exception {
        ads.createAdPlacement("banner", 0, 0);
        loadAndShow("banner", META_AD_UNIT, "");

        JSONObject impression = last("OnNativeAdImpression");
        assertEquals("native_banner_11", impression.getString("layout"));
        assertEquals("11198165126854996598", impression.getString("adSourceId"));
        assertEquals(1, impression.getInt("adIndex"));
        assertEquals("first", impression.getString("showKind"));
        JSONObject paid = last("OnNativeAdPaid");
        // 1500 micros is 0.0015 in the reported currency.
        assertEquals(1500, paid.getLong("valueMicros"));
        assertEquals("USD", paid.getString("currencyCode"));
        assertEquals("ESTIMATED", paid.getString("precisionType"));
        assertEquals(META_AD_UNIT, paid.getString("adUnitId"));
    }

    @Test
    public void hideClosesAndReleasesTheSeenAd() throws Exception {
        ads.createAdPlacement("inter", 1, 0);
        loadAndShow("inter", AD_UNIT, FULLSCREEN);
        View ad = topAdView();

        // Hiding a seen ad sends OnNativeAdClosed, sets its view GONE and releases it, so nothing
        // is loaded afterwards.
        ads.hideAd("inter");
        last("OnNativeAdClosed");
        assertEquals(View.GONE, ad.getVisibility());
        assertFalse(ads.isAdLoaded("inter"));
    }

    @Test
    public void destroyRemovesTheViewAndDiscardsLateLoads() throws Exception {
        ads.createAdPlacement("banner", 0, 0);
        loadAndShow("banner", AD_UNIT, "");
        View banner = topAdView();

        ads.destroyAd("banner");
        // Destroy detaches the banner view from its parent.
        assertNull(banner.getParent());
        assertFalse(ads.isAdLoaded("banner"));
        ads.loadAd("banner", AD_UNIT, 1, 1, true, true);
        // Because destroy comes before the looper runs, the new load's answer is dropped: there is
        // no second loaded event and nothing is loaded.
        ads.destroyAd("banner");
        run(0);
        assertEquals(1, events("OnNativeAdLoaded").size());
        assertFalse(ads.isAdLoaded("banner"));
    }

    @Test
    public void pauseStopsAndResumeRestartsAutoRefresh() throws Exception {
        ads.createAdPlacement("banner", 0, 5);
        loadAndShow("banner", AD_UNIT, "");

        ads.onApplicationPause(true);
        // Six seconds paused, past the 5 s refresh, bring no reload; after resume a refresh
        // arrives within 5.1 s, marked as a preload.
        run(6000);
        assertEquals(1, events("OnNativeAdLoaded").size());
        ads.onApplicationPause(false);
        run(5100);
        assertEquals(2, events("OnNativeAdLoaded").size());
        assertTrue(last("OnNativeAdLoaded").getBoolean("isAdPreload"));
    }

    @Test
    public void seederWritesItsTwoValues() throws Exception {
        PlayerPrefsSeeder.writeDefaultPrefs(activity);
        // Waits for queued asynchronous preference writes so the file is on disk before it is
        // read.
        QueuedWork.waitToFinish();

        File[] prefs = new File(activity.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        assertEquals(1, prefs.length);
        String xml = new String(Files.readAllBytes(prefs[0].toPath()), UTF_8);
        // Splitting with limit -1 keeps trailing empty strings, so the piece count minus one is
        // the number of occurrences even when one ends the text; the test expects two.
        assertEquals(2, xml.split(">1342177279</string>", -1).length - 1);
    }
}
