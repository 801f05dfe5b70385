/*
 * Walks one banner placement and one interstitial placement through CKNativeAdManager's whole
 * cycle on a Robolectric activity: create, load, show, wait out the interstitial's close lock, tap
 * close, then hide and destroy. Between calls, run advances the main looper frame by frame and
 * prints the log lines tagged Unity that arrived since its previous call. printShownAd describes
 * the front-most child of the window's decor view. The activity is set as
 * UnityPlayer.currentActivity before the manager is created or called.
 */
package com.cyvonia.nativeplugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvonia.nativeplugins.CKNativeAdManager;
import com.cyvonia.nativeplugins.R;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: calls CKNativeAdManager as the C# side does, on an Activity under
 * Robolectric, and prints what the C# side receives and the headline of each ad shown.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private static final String BANNER_AD_UNIT = "ca-app-pub-1234567890123456/1000000001";
    // Served as mediated by Meta Audience Network, so the Meta entry of the show config applies.
    private static final String INTERSTITIAL_AD_UNIT = "ca-app-pub-1234567890123456/1000000002/meta";
    /**
     * The first entry applies to ads whose source or adapter name contains meta or facebook: a 5 s
     * countdown, the close icon fading in at 2 s and close tappable at 3 s. The second entry has
     * neither adSourceId nor adSourceName, so it is the default for every other ad, with a 3 s
     * countdown, close tappable at 3 s and a reload on click.
     */
    private static final String SHOW_CONFIG = "[{\"adSourceName\":\"meta,facebook\",\"timeRemaining\":5,"
            + "\"timeShowClose\":2,\"timeCanClickClose\":3},"
            + "{\"timeRemaining\":3,\"timeCanClickClose\":3,\"reloadOnClick\":true}]";

    private Activity activity;
    /**
     * Index of the first Unity log line not yet printed; it carries over between run calls because
     * the log for that tag keeps growing.
     */
    private int messagesPrinted;

    @Test
    public void playUnitysPart() {
        // Animations take their real time instead of ending at once.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        CKNativeAdManager ads = new CKNativeAdManager(false);

        step("createAdPlacement banner (type 0, refresh 30 s) and interstitial (type 1)");
        ads.createAdPlacement("banner", 0, 30);
        ads.createAdPlacement("interstitial", 1, 0);

        step("loadAd both (media aspect ratio any, scale center crop, muted, media on)");
        ads.loadAd("banner", BANNER_AD_UNIT, 1, 1, true, true);
        ads.loadAd("interstitial", INTERSTITIAL_AD_UNIT, 1, 1, true, true);
        run(Duration.ZERO);
        System.out.println("isAdLoaded banner=" + ads.isAdLoaded("banner")
                + ", interstitial=" + ads.isAdLoaded("interstitial"));

        step("showAd banner at 0,0 1080x160");
        // An empty show config parses to an empty list, so the banner gets the built-in defaults,
        // all zero delays with closeScale 1.
        ads.showAd("banner", 0, 0, 1080, 160, "", false, false, false, 0);
        run(Duration.ZERO);
        printShownAd();

        step("showAd interstitial full screen with the show config");
        ads.showAd("interstitial", 0, 0, 1080, 1920, SHOW_CONFIG, false, false, false, 0);
        run(Duration.ZERO);
        printShownAd();

        step("wait 3 s for the close button to unlock, then tap it");
        // Three seconds matches timeCanClickClose of the meta entry, so the print that follows
        // shows the close button as clickable.
        run(Duration.ofSeconds(3));
        printShownAd();
        topAdView().findViewById(R.id.ad_close_button).performClick();
        run(Duration.ZERO);

        step("hideAd and destroyAd both");
        ads.hideAd("interstitial");
        ads.hideAd("banner");
        ads.destroyAd("interstitial");
        ads.destroyAd("banner");
        run(Duration.ZERO);
    }

    private void step(String what) {
        System.out.println();
        System.out.println("== " + what);
    }

    /** Lets the main looper run, then prints the messages the C# side received meanwhile. */
    private void run(Duration time) {
        Duration frame = ShadowChoreographer.getFrameDelay();
        // For a frame delay d the loop idles floor(time / d) + 1 frames, so Duration.ZERO still
        // runs one frame, and a 3 s wait runs just past the 3 s mark.
        for (Duration left = time; !left.isNegative(); left = left.minus(frame)) {
            shadowOf(Looper.getMainLooper()).idleFor(frame);
        }
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; messagesPrinted < messages.size(); messagesPrinted++) {
            System.out.println("Unity <- " + messages.get(messagesPrinted).msg);
        }
    }

    /** The ad view shown last: the plugin brings it to the front of the window. */
    private View topAdView() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    private void printShownAd() {
        View ad = topAdView();
        TextView headline = ad.findViewById(R.id.ad_headline);
        // The countdown and close views are checked for null because a layout may lack them; close
        // is cast to TextView to print its label.
        TextView countdown = ad.findViewById(R.id.ad_time_remaining);
        View close = ad.findViewById(R.id.ad_close_button);
        System.out.println("Shown: headline=\"" + headline.getText() + "\""
                + (countdown != null ? ", countdown=\"" + countdown.getText() + "\"" : "")
                + (close != null ? ", close=\"" + ((TextView) close).getText() + "\" clickable=" + close.isClickable() : ""));
    }
}
