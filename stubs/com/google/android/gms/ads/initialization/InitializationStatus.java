// Stand-in for the ad SDK's InitializationStatus (not served): the type the app names.
package com.google.android.gms.ads.initialization;

/**
 * Declares no methods, unlike the SDK's version.
 */
public interface InitializationStatus {
}
