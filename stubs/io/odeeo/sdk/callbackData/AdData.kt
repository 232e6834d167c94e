// Stand-in for the Odeeo SDK (not served by any registry): what a loaded ad tells about itself.
package io.odeeo.sdk.callbackData

data class AdData(val placementId: String)
