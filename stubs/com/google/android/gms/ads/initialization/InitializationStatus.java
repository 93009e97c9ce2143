// Stand-in for the Google Mobile Ads SDK, which isn't available here.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
