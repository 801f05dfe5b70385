// Stand-in for Google Mobile Ads' AdapterResponseInfo (an ad service this workplace can't reach):
// the network that served an ad and how long it took.
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adSourceId;
    private final String adSourceName;
    private final String adapterClassName;
    private final long latencyMillis;

    AdapterResponseInfo(String adSourceId, String adSourceName, String adapterClassName, long latencyMillis) {
        this.adSourceId = adSourceId;
        this.adSourceName = adSourceName;
        this.adapterClassName = adapterClassName;
        this.latencyMillis = latencyMillis;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    @Override
    public String toString() {
        return "{adSourceId=" + adSourceId + ", adSourceName=" + adSourceName
                + ", adapterClassName=" + adapterClassName + ", latencyMillis=" + latencyMillis + "}";
    }
}
