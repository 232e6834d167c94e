// Stand-in for the AppLovin MAX SDK (not served by any registry): what MAX hands to a load, here the network's placement id.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterResponseParameters {
    /** Null when MAX has no placement id for the network. */
    String getThirdPartyAdPlacementId();
}
