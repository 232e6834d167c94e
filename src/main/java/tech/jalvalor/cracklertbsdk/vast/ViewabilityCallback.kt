package tech.jalvalor.cracklertbsdk.vast

import tech.jalvalor.cracklertbsdk.viewability.ViewabilityTracker

/** Reports a player's view as viewable to [PlayerConfig.listener]. */
class ViewabilityCallback : ViewabilityTracker.Listener {
    override fun onViewable() {
        PlayerConfig.listener?.onAdViewabilityGenerated()
    }
}
