/*
 * Builds a CKFullscreenNativeAd directly and inspects its two slots after loads and shows. Both
 * slots fill on a double load, and show takes the slot with the older adSetAtMillis. A double show
 * starts loading the empty slot, and an hour-old ad counts as expired. Hide releases an ad only
 * once it has been seen.
 */
package com.cyvonia.nativeplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** The slot rules of CKFullscreenNativeAd, read from its slots. */
public class FullscreenSlotsTest extends UnityHostTest {
    private final CKFullscreenNativeAd inter = new CKFullscreenNativeAd("inter", true, 0, AdType.Interstitial);

    private void show(boolean showDouble) {
        inter.showAd(0, 0, 1080, 1920, "", showDouble, false, false, 0);
    }

    @Test
    public void doubleLoadFillsBothSlotsTheSecondFromItsOwnAdUnit() throws Exception {
        inter.loadAd(AD_UNIT, AD_UNIT_2, 1, 1, true, true, true);
        run(0);

        assertEquals(2, events("OnNativeAdLoaded").size());
        JSONObject answer = events("OnNativeAdLoaded").get(0);
        assertFalse(answer.getBoolean("isAdPreload"));
        assertEquals(AD_UNIT, answer.getString("adUnitId"));
        assertTrue(last("OnNativeAdLoaded").getBoolean("isAdPreload"));
        assertEquals(AD_UNIT_2, last("OnNativeAdLoaded").getString("adUnitId"));
        assertNotNull(inter.slots[0].ad);
        assertNotNull(inter.slots[1].ad);
    }

    @Test
    public void showTakesTheOldestFreshSlot() {
        inter.loadAd(AD_UNIT, 1, 1, true, true, true);
        run(0);
        // Makes slot 1 one millisecond older than slot 0, so show has to pick it.
        inter.slots[1].adSetAtMillis = inter.slots[0].adSetAtMillis - 1;

        show(false);
        assertEquals(inter.slots[1].ad.getHeadline(), shownText(R.id.ad_headline));
    }

    @Test
    public void aDoubleShowLoadsTheOtherSlot() {
        inter.loadAd(AD_UNIT, 1, 1, true, true);
        run(0);
        assertNull(inter.slots[1].ad);

        show(true);
        // With only slot 0 filled, a double show sets slot 1 loading for the second ad.
        assertTrue(inter.slots[1].loading);
    }

    @Test
    public void anAdAnHourOldIsExpired() throws Exception {
        inter.loadAd(AD_UNIT, 1, 1, true, true);
        run(0);
        // Moving the clock one hour ahead makes the loaded ad expired, so isAdLoaded turns false
        // and show fails.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));

        assertFalse(inter.isAdLoaded());
        show(false);
        assertEquals("Ad expired", last("OnNativeAdShowFailed").getString("error"));
    }

    @Test
    public void showFailsWithNothingLoaded() throws Exception {
        show(false);
        assertEquals("Ad is not loaded yet", last("OnNativeAdShowFailed").getString("error"));
        assertFalse(inter.isShowing);
    }

    @Test
    public void hideReleasesASeenAdAndKeepsAnUnseenOne() {
        inter.loadAd(AD_UNIT, 1, 1, true, true);
        run(0);
        show(false);
        // Hidden before the looper ran, the ad is still unseen and stays in slot 0.
        inter.hideAd();
        run(0);
        assertNotNull(inter.slots[0].ad);
        assertTrue(inter.isAdLoaded());

        show(false);
        run(0);
        // This time run(0) let the show complete, so hide releases the ad.
        inter.hideAd();
        assertNull(inter.slots[0].ad);
        assertFalse(inter.isAdLoaded());
    }
}
