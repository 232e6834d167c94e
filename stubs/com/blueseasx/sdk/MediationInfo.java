// Stand-in for the BlueSea ads SDK (not served by any registry): who mediates a request; the
// real SDK sends it along with each request, this stand-in has no server to send it to.
package com.blueseasx.sdk;

public class MediationInfo {

    public MediationInfo(String mediationName, String mediationVersion, String adapterVersion) {
    }
}
