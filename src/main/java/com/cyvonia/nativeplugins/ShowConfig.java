package com.cyvonia.nativeplugins;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show settings for one ad network, passed by Unity to showAd as a JSON array. An entry with
 * empty adSourceId and adSourceName is the default entry.
 */
public class ShowConfig {
    private static final String TAG = "CKNativeAd";

    public String adSourceId = "";
    /** Comma-separated network names, matched against the ad's source and adapter names. */
    public String adSourceName = "";
    /** Seconds of countdown text. */
    public int timeRemaining;
    /** Seconds until the close icon fades in. */
    public int timeShowClose;
    /** Seconds until close can be tapped. */
    public int timeCanClickClose;
    public boolean myClick;
    public boolean reloadOnClick;
    public boolean resetCountdownOnResume;
    public float closeScale = 1f;

    /** Null, empty or invalid JSON gives an empty list; a missing key keeps its default. */
    public static List<ShowConfig> parse(String json) {
        List<ShowConfig> configs = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            Log.w(TAG, "[SDK]: " + TAG + ": showConfigJson is empty, using default show config");
            return configs;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                ShowConfig config = new ShowConfig();
                config.adSourceId = o.optString("adSourceId", "");
                config.adSourceName = o.optString("adSourceName", "");
                config.timeRemaining = o.optInt("timeRemaining", 0);
                config.timeShowClose = o.optInt("timeShowClose", 0);
                config.timeCanClickClose = o.optInt("timeCanClickClose", 0);
                config.myClick = o.optBoolean("myClick", false);
                config.reloadOnClick = o.optBoolean("reloadOnClick", false);
                config.resetCountdownOnResume = o.optBoolean("resetCountdownOnResume", false);
                config.closeScale = (float) o.optDouble("closeScale", 1.0);
                configs.add(config);
            }
        } catch (JSONException e) {
            Log.e(TAG, "[SDK]: " + TAG + ": invalid showConfigJson: " + e.getMessage());
            configs.clear();
        }
        return configs;
    }

    public static String toJson(List<ShowConfig> configs) {
        JSONArray array = new JSONArray();
        try {
            for (ShowConfig c : configs) {
                array.put(new JSONObject()
                        .put("adSourceId", c.adSourceId)
                        .put("adSourceName", c.adSourceName)
                        .put("timeRemaining", c.timeRemaining)
                        .put("timeShowClose", c.timeShowClose)
                        .put("timeCanClickClose", c.timeCanClickClose)
                        .put("myClick", c.myClick)
                        .put("reloadOnClick", c.reloadOnClick)
                        .put("resetCountdownOnResume", c.resetCountdownOnResume)
                        .put("closeScale", c.closeScale));
            }
        } catch (JSONException e) {
            Log.e(TAG, "[SDK]: " + TAG + ": show config to JSON failed: " + e.getMessage());
        }
        return array.toString();
    }

    /**
     * True when sourceId equals the ad's source id, or when one of the comma-separated
     * networkNames occurs in the ad's source name or adapter class name.
     */
    public static boolean matchesNetwork(String sourceId, String networkNames, CKNativeAdBase.AdInfo info) {
        if (!sourceId.isEmpty() && sourceId.equals(info.adSourceId)) return true;
        for (String name : networkNames.split(",")) {
            String network = name.trim().toLowerCase(Locale.US);
            if (network.isEmpty()) continue;
            if (info.adSourceName.contains(network) || info.adapterClassName.contains(network)) return true;
        }
        return false;
    }

    /** The ad's network entry, else the default entry, else the built-in default. */
    @NonNull
    public static ShowConfig resolve(List<ShowConfig> configs, NativeAd ad, boolean isDebug) {
        CKNativeAdBase.AdInfo info = CKNativeAdBase.getAdInfo(ad);
        for (ShowConfig c : configs) {
            if (matchesNetwork(c.adSourceId, c.adSourceName, info)) {
                if (isDebug) Log.d(TAG, "[SDK]: " + TAG + ": show config entry for network " + c.adSourceId + c.adSourceName
                        + ", loadedAdSourceName=" + info.adSourceName);
                return c;
            }
        }
        for (ShowConfig c : configs) {
            if (c.adSourceId.isEmpty() && c.adSourceName.isEmpty()) {
                if (isDebug) Log.d(TAG, "[SDK]: " + TAG + ": default show config entry, loadedAdSourceName=" + info.adSourceName);
                return c;
            }
        }
        if (isDebug) Log.d(TAG, "[SDK]: " + TAG + ": no show config entry, built-in default");
        return new ShowConfig();
    }

    /** A copy of this config with the given closeScale. */
    public ShowConfig withCloseScale(float scale) {
        ShowConfig copy = new ShowConfig();
        copy.adSourceId = adSourceId;
        copy.adSourceName = adSourceName;
        copy.timeRemaining = timeRemaining;
        copy.timeShowClose = timeShowClose;
        copy.timeCanClickClose = timeCanClickClose;
        copy.myClick = myClick;
        copy.reloadOnClick = reloadOnClick;
        copy.resetCountdownOnResume = resetCountdownOnResume;
        copy.closeScale = scale;
        return copy;
    }
}
