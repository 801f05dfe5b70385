/*
 * Checks ShowConfig parsing and network matching directly, then checks resolve through the
 * countdown text an interstitial displays.
 */
package com.cyvonia.nativeplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.Test;

public class ShowConfigTest extends UnityHostTest {
    private static final String META_AND_DEFAULT = "[{\"adSourceName\":\"meta,facebook\",\"timeRemaining\":5,"
            + "\"timeShowClose\":2,\"timeCanClickClose\":3},{\"timeRemaining\":3,\"timeCanClickClose\":3,\"reloadOnClick\":true}]";

    @Test
    public void parseKeepsDefaultsForMissingKeysAndDropsInvalidJson() {
        // Keys left out keep their defaults: an empty adSourceName, a timeCanClickClose of 0 and a
        // false reloadOnClick.
        List<ShowConfig> configs = ShowConfig.parse("[{\"adSourceId\":\"42\",\"timeShowClose\":2,\"myClick\":true,\"closeScale\":0.5}]");
        ShowConfig config = configs.get(0);
        assertEquals("42", config.adSourceId);
        assertEquals("", config.adSourceName);
        assertEquals(2, config.timeShowClose);
        assertEquals(0, config.timeCanClickClose);
        assertTrue(config.myClick);
        assertFalse(config.reloadOnClick);
        assertEquals(0.5f, config.closeScale, 0f);
        assertEquals(1f, ShowConfig.parse("[{}]").get(0).closeScale, 0f);

        assertTrue(ShowConfig.parse("{not json").isEmpty());
        // A non-object element throws during parsing, so the whole list is cleared rather than
        // kept partly filled.
        assertTrue(ShowConfig.parse("[1]").isEmpty());
        assertTrue(ShowConfig.parse(null).isEmpty());
    }

    @Test
    public void matchesNetworkBySourceIdOrByAName() {
        CKNativeAdBase.AdInfo meta = new CKNativeAdBase.AdInfo();
        meta.adSourceId = "11198165126854996598";
        meta.adSourceName = "meta audience network";
        meta.adapterClassName = "facebook.facebookadapter";

        assertTrue(ShowConfig.matchesNetwork("11198165126854996598", "", meta));
        // " Facebook , " splits into " Facebook " and " ". The first trims and lowercases to
        // facebook, which the adapter name contains; the blank is skipped.
        assertTrue(ShowConfig.matchesNetwork("", " Facebook , ", meta));
        assertFalse(ShowConfig.matchesNetwork("", "admob, ,", meta));
        // An empty id is skipped and an empty name list splits to one blank, so nothing can match.
        assertFalse(ShowConfig.matchesNetwork("", "", new CKNativeAdBase.AdInfo()));
    }

    private String countdownShownFor(String adUnitId, String showConfig) {
        ads.createAdPlacement("inter", 1, 0);
        loadAndShow("inter", adUnitId, showConfig);
        View countdown = topAdView().findViewById(R.id.ad_time_remaining);
        return countdown.getVisibility() == View.VISIBLE ? shownText(R.id.ad_time_remaining) : "none";
    }

    @Test
    public void resolveTakesTheMetaEntryForAMetaAd() {
        assertEquals("5s remaining", countdownShownFor(META_AD_UNIT, META_AND_DEFAULT));
    }

    @Test
    public void resolveTakesTheDefaultEntryForAnotherAd() {
        assertEquals("3s remaining", countdownShownFor(AD_UNIT, META_AND_DEFAULT));
    }

    @Test
    public void resolveFallsBackToNoCountdownWithoutAnEntry() {
        // Only a meta entry exists and the ad is not a meta ad, so resolve returns the built-in
        // default: a timeRemaining of 0 hides the countdown and a timeCanClickClose of 0 leaves
        // close tappable at once.
        assertEquals("none", countdownShownFor(AD_UNIT, "[{\"adSourceName\":\"meta\",\"timeRemaining\":5}]"));
        assertTrue(topAdView().findViewById(R.id.ad_close_button).isClickable());
    }
}
