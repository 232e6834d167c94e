// Stand-in for the Odeeo SDK (not served by any registry): what a shown ad tells about its impression,
// with the ad server and adapter the host named for its unit.
package io.odeeo.sdk.callbackData

data class ImpressionData(val placementId: String, val adapterInformation: String?)
