/*
 * A suspend transform that writes the current AdUtils.counterY value, widened to Long, under
 * counterYKey when invoked.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.AdConstants

class SaveCounterYPreference : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AdConstants.counterYKey] = AdUtils.counterY.get().toLong()
    }
}
