// Stand-in for the Odeeo SDK (not served by any registry): why a banner was not shown.
package io.odeeo.sdk.displaybanner.listener

enum class ShowFailReason { NOT_LOADED, ACTIVITY_FINISHING }
