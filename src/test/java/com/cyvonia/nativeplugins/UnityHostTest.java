package com.cyvonia.nativeplugins;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/** Plays the Unity host as the example does: an Activity, the manager, and Unity's received messages. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHostTest {
    static final String AD_UNIT = "ca-app-pub-1234567890123456/1000000001";
    static final String AD_UNIT_2 = "ca-app-pub-1234567890123456/1000000002";
    static final String META_AD_UNIT = AD_UNIT + "/meta";

    protected Activity activity;
    protected CKNativeAdManager ads;

    @Before
    public void startHost() {
        // Animations take their real time instead of ending at once.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ads = new CKNativeAdManager(true);
    }

    /** Lets the main looper run for the given time, one frame after another. */
    protected void run(long millis) {
        Duration frame = ShadowChoreographer.getFrameDelay();
        for (Duration left = Duration.ofMillis(millis); !left.isNegative(); left = left.minus(frame)) {
            shadowOf(Looper.getMainLooper()).idleFor(frame);
        }
    }

    /** Loads the placement from the ad unit and lets the answer arrive. */
    protected void load(String placement, String adUnitId) {
        ads.loadAd(placement, adUnitId, 1, 1, true, true);
        run(0);
    }

    /** Loads the placement, then shows it full size with the show config. */
    protected void loadAndShow(String placement, String adUnitId, String showConfig) {
        load(placement, adUnitId);
        ads.showAd(placement, 0, 0, 1080, 1920, showConfig, false, false, false, 0);
        run(0);
    }

    /** The payloads of each message Unity's side received for the event, oldest first. */
    protected List<JSONObject> events(String event) throws JSONException {
        String prefix = "NativeAdReceiver." + event + " ";
        List<JSONObject> payloads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) payloads.add(new JSONObject(item.msg.substring(prefix.length())));
        }
        return payloads;
    }

    protected JSONObject last(String event) throws JSONException {
        List<JSONObject> payloads = events(event);
        assertFalse("no " + event, payloads.isEmpty());
        return payloads.get(payloads.size() - 1);
    }

    /** The ad view shown last: the plugin brings it to the front of the window. */
    protected View topAdView() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    protected String shownText(int id) {
        return ((TextView) topAdView().findViewById(id)).getText().toString();
    }

    protected void tap(int id) {
        topAdView().findViewById(id).performClick();
        run(0);
    }
}
