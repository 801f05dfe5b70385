// Stand-in for Google Mobile Ads' OnPaidEventListener (an ad service this workplace can't reach).
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public interface OnPaidEventListener {
    void onPaidEvent(@NonNull AdValue adValue);
}
