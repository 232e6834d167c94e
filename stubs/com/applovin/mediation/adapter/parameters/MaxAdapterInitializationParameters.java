// Stand-in for the AppLovin MAX SDK (not served by any registry): the network's server settings MAX hands to initialize.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterInitializationParameters {
    Bundle getServerParameters();
}
