/*
 * A suspend transform that writes the current AdUtils.counterZ value, widened to Long, under
 * counterZKey when invoked.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.AdConstants

class SaveCounterZPreference : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AdConstants.counterZKey] = AdUtils.counterZ.get().toLong()
    }
}
