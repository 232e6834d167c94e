// Stand-in for the Google Mobile Ads SDK (not served by any registry): one ad unit's mediation settings, which
// the SDK hands to Adapter.initialize.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
