// Stand-in for the Odeeo SDK (not served by any registry): why a banner did not load.
package io.odeeo.sdk.displaybanner.listener

enum class LoadFailReason { NOT_INITIALIZED, NO_FILL }
