// Stand-in for the ironSource LevelPlay SDK (host of the custom adapters, not served by any registry): why a load failed.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public enum AdapterErrorType {
    ADAPTER_ERROR_TYPE_NO_FILL,
    ADAPTER_ERROR_TYPE_INTERNAL
}
