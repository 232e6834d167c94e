// Stand-in for the Odeeo SDK (not served by any registry): why a shown banner closed.
package io.odeeo.sdk.displaybanner.listener

enum class DisplayCloseReason { REMOVED }
