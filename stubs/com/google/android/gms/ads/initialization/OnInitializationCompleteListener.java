// Stand-in for the ad SDK's OnInitializationCompleteListener (not served): the member the app implements.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
