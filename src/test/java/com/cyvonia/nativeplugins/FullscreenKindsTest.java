/*
 * Shows a type 2 placement as an open ad and a type 4 placement doubled, then checks the countdown
 * text, app name and ad counter each one displays.
 */
package com.cyvonia.nativeplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What an open ad and a collapse banner do differently from an interstitial. */
public class FullscreenKindsTest extends UnityHostTest {
    /**
     * Loads with an empty second ad unit, doubling the load when showDouble holds, and shows with
     * a 2 s countdown and close unlocked at 2 s.
     */
    private void show(int type, int showAs, boolean showDouble) {
        ads.createAdPlacement("ad", type, 0);
        ads.loadAd("ad", AD_UNIT, "", 1, 1, true, true, showDouble);
        run(0);
        ads.showAd("ad", 0, 0, 1080, 1920, "[{\"timeRemaining\":2,\"timeCanClickClose\":2}]", showDouble, false, false, showAs);
        run(0);
    }

    @Test
    public void openAdCountsDownToTapToContinue() {
        show(2, CKFullscreenNativeAd.SHOW_AS_OPEN_AD, false);
        assertEquals("Skip in 2s", shownText(R.id.ad_time_remaining));
        assertEquals("Native Ads Plugin", shownText(R.id.ad_app_name));

        run(2_000);
        assertEquals("Tap to continue", shownText(R.id.ad_time_remaining));
    }

    @Test
    public void collapseBannerCountsDownInSecondsThenShowsTheSecondAd() {
        show(4, CKFullscreenNativeAd.SHOW_AS_INTERSTITIAL, true);
        assertEquals("2", shownText(R.id.ad_time_remaining));
        assertEquals("1/2", shownText(R.id.num_ad_shown));

        // Once the 2 s countdown ends, the second ad is shown and close is tappable.
        run(2_000);
        assertEquals("2/2", shownText(R.id.num_ad_shown));
        assertTrue(topAdView().findViewById(R.id.ad_close_button).isClickable());
    }
}
