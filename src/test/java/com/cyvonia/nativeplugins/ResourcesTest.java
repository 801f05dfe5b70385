/*
 * Inflates every layout listed in R.layout and checks that its id maps back to the same entry
 * name. ad_close_progress must contain the second progress fill. Every other layout must hold a
 * NativeAdView with id native_ad_view that contains a headline and an icon.
 */
package com.cyvonia.nativeplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResourcesTest extends UnityHostTest {
    @Test
    public void everyLayoutInflatesUnderItsNumberInR() throws Exception {
        for (Field layout : R.layout.class.getFields()) {
            // getInt(null) works because R.layout fields are static.
            int id = layout.getInt(null);
            assertEquals(layout.getName(), activity.getResources().getResourceEntryName(id));
            View root = LayoutInflater.from(activity).inflate(id, null);
            if (id == R.layout.ad_close_progress) {
                assertNotNull(root.findViewById(R.id.ad_progress_fill_2));
                continue;
            }
            View adView = root.findViewById(R.id.native_ad_view);
            assertTrue(layout.getName(), adView instanceof NativeAdView);
            assertNotNull(adView.findViewById(R.id.ad_headline));
            assertNotNull(adView.findViewById(R.id.ad_icon));
        }
    }
}
