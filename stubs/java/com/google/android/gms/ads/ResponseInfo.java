// Stand-in for Google Mobile Ads' ResponseInfo (an ad service this workplace can't reach).
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String responseId;
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    ResponseInfo(String responseId, AdapterResponseInfo loadedAdapterResponseInfo) {
        this.responseId = responseId;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
    }

    public String getResponseId() {
        return responseId;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    @Override
    public String toString() {
        // This stub gives plain key=value text; the real class's toString gives the info as
        // indented JSON.
        return "ResponseInfo{responseId=" + responseId + ", loadedAdapter=" + loadedAdapterResponseInfo + "}";
    }
}
